/*
 * Robolectric tests for ManageFile's storage helpers, run against the app's private directories.
 * Each test starts from files(), which hands the application context to the SdkInstance singleton
 * and builds one campaign from JSON. file() drops raw content into a named directory so ManageFile
 * can find it. The tests cover a file's hex digest, listing and pruning videos and thumbnails by
 * their advert-video prefix, saving and reading thumbnails with a video-frame fallback, and
 * copying a bundled resource into the videos directory under the campaign's file name.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ManageFileTest
{
	/**
	 * Application context from Robolectric, used both to resolve private directories and as the
	 * context handed to SdkInstance.
	 */
	private Context app;
	/**
	 * Campaign whose advertCode ADV1, videoId V1 and quality 720p give ADV1-V1-720p.mp4 for its
	 * video and ADV1-V1.png for its thumbnail, as the assertions below expect.
	 */
	private Campaign campaign;

	@Before
	public void files()
	{
		app = RuntimeEnvironment.getApplication();
		// Set before any test body runs, since copyRawResources is given SdkInstance.getInstance()
		// rather than a context.
		SdkInstance.getInstance().setContext(app);
		campaign = new Gson().fromJson("{\"advertCode\":\"ADV1\",\"videoId\":\"V1\",\"videoQuality\":\"720p\",\"guaranteedDuration\":5}", Campaign.class);
	}

	private File file(ManageFile.DirectoryName directory, String name, String content) throws Exception
	{
		// app.getDir creates the directory if needed and names it by the enum's toString, the same
		// name the tests later pass as a string, e.g. vc_videos.
		File file = new File(app.getDir(directory.toString(), Context.MODE_PRIVATE), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes());
		// Closed before returning so the bytes are on disk when ManageFile reads or deletes the
		// file.
		out.close();
		return file;
	}

	@Test
	public void theMd5IsTheFilesHexDigest() throws Exception
	{
		File video = file(ManageFile.DirectoryName.vc_videos, "a.mp4", "abc");
		// A readable file yields a lowercase hex string, and a path that does not exist yields
		// null rather than an exception.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", ManageFile.computeFileMd5(video.getAbsolutePath()));
		assertNull(ManageFile.computeFileMd5(video.getAbsolutePath() + ".missing"));
	}

	@Test
	public void unlistedVideosAreDeletedAndTheVideoListReadsTheNames() throws Exception
	{
		File kept = file(ManageFile.DirectoryName.vc_videos, "ADV1-V1-720p.mp4", "x");
		File old = file(ManageFile.DirectoryName.vc_videos, "ADV9-V9-480p.mp4", "x");
		// Each video name is read back as a JSON object string holding only advertCode and
		// videoId, with the quality dropped; the order is not fixed, so both sides are compared as
		// sets.
		JSONArray list = ManageFile.getVideoList(app);
		assertEquals(2, list.length());
		assertEquals(new HashSet<String>(Arrays.asList("{\"advertCode\":\"ADV1\",\"videoId\":\"V1\"}", "{\"advertCode\":\"ADV9\",\"videoId\":\"V9\"}")),
				new HashSet<String>(Arrays.asList(list.getString(0), list.getString(1))));

		// The list holds advert-video prefixes: ADV1-V1 keeps ADV1-V1-720p.mp4, ADV9-V9-480p.mp4
		// is removed, and the call reports true.
		assertTrue(ManageFile.deleteUnlistedFiles(app, Arrays.asList("ADV1-V1")));
		assertTrue(kept.exists());
		assertFalse(old.exists());
		// Nothing left among the videos: the thumbnails are still cleaned, and the kept one stays.
		File keptThumbnail = file(ManageFile.DirectoryName.vc_thumbnails, "ADV1-V1.png", "x");
		File oldThumbnail = file(ManageFile.DirectoryName.vc_thumbnails, "ADV9-V9.png", "x");
		// The same prefix list applied to thumbnails, whose names are the prefix plus .png.
		assertTrue(ManageFile.deleteUnlistedFiles(app, Arrays.asList("ADV1-V1")));
		assertTrue(keptThumbnail.exists());
		assertFalse(oldThumbnail.exists());
	}

	@Test
	public void aSavedThumbnailIsReadBackAndAMissingOneIsAVideoFrame() throws Exception
	{
		Bitmap thumbnail = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
		// Saves under the campaign's prefix in the directory named by the string argument, so the
		// PNG appears as ADV1-V1.png.
		ManageFile.saveBitmap(app, thumbnail, ManageFile.DirectoryName.vc_thumbnails.toString(), campaign);
		assertTrue(new File(app.getDir("vc_thumbnails", Context.MODE_PRIVATE), "ADV1-V1.png").exists());
		assertNotNull(ManageFile.getThumbnailFromStorage(app, campaign, ManageFile.DirectoryName.vc_thumbnails.toString()));

		Campaign other = new Gson().fromJson("{\"advertCode\":\"ADV2\",\"videoId\":\"V2\",\"videoQuality\":\"720p\",\"guaranteedDuration\":5}", Campaign.class);
		// Only a video exists for the second campaign, with no thumbnail saved.
		File video = file(ManageFile.DirectoryName.vc_videos, other.getVideoFileName(), "x");
		Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
		// Registers this 32x18 frame with the metadata shadow for that video path at time 5000, so
		// the fallback has a frame to return.
		ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getAbsolutePath()), 5000, frame);
		Bitmap fromVideo = ManageFile.getThumbnailFromStorage(app, other, ManageFile.DirectoryName.vc_thumbnails.toString());
		// The 32x18 size shows the bitmap came from the video, not from the 64x36 thumbnail saved
		// for the first campaign.
		assertEquals(32, fromVideo.getWidth());
		assertEquals(18, fromVideo.getHeight());
		// Asked for the banners directory, where nothing was saved, the same campaign yields null
		// even though its video exists.
		assertNull(ManageFile.getThumbnailFromStorage(app, other, ManageFile.DirectoryName.vc_banners.toString()));
	}

	@Test
	public void rawResourcesAreCopiedIntoTheVideosFolder() throws Exception
	{
		// The null second argument and the SdkInstance singleton are all the copy gets; the target
		// name comes from the campaign.
		ManageFile.copyRawResources("promo.mp4", null, campaign, SdkInstance.getInstance());
		// The copied file holds exactly the bytes of the bundled resource.
		assertArrayEquals("bundled promo video".getBytes(), Files.readAllBytes(new File(app.getDir("vc_videos", Context.MODE_PRIVATE), "ADV1-V1-720p.mp4").toPath()));
	}
}
