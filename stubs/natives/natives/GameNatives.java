/*
 * Stand-in for the game's native side (the game's C++ code on the Cocos2d-x engine, not part of
 * this code base). The shadows beside this class answer the project's native methods under
 * Robolectric (listed in src/test/resources/robolectric.properties). Every call is recorded here,
 * with its arguments, in order; value queries are answered from the values the run sets with
 * answer(), and null, 0 or false while unset.
 */
package natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameNatives
{
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();

	public static void clear()
	{
		calls.clear();
		answers.clear();
	}

	public static void answer(String method, Object value)
	{
		answers.put(method, value);
	}

	/**
	 * Records "method(arg, ...)" and returns the answer set for exactly that call, else the one set
	 * for the method, else unset.
	 */
	@SuppressWarnings("unchecked")
	static <T> T ask(String method, T unset, Object... args)
	{
		StringBuilder line = new StringBuilder(method).append('(');
		for (int i = 0; i < args.length; i++)
		{
			Object arg = args[i];
			line.append(i > 0 ? ", " : "").append(arg instanceof Object[] ? Arrays.deepToString((Object[])arg) : String.valueOf(arg));
		}
		String call = line.append(')').toString();
		calls.add(call);

		Object answer = answers.containsKey(call) ? answers.get(call) : answers.get(method);
		return answer != null ? (T)answer : unset;
	}

	static void call(String method, Object... args)
	{
		ask(method, null, args);
	}
}
