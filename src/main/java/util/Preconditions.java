/*
 * Null checks that return their argument so they can be used inline; the message variant turns its
 * message into text with String.valueOf.
 */
package util;

import java.util.Objects;

public class Preconditions
{
	public static <T> T checkNotNull(T reference)
	{
		return Objects.requireNonNull(reference);
	}

	public static <T> T checkNotNullWithMessage(T reference, Object errorMessage)
	{
		if (reference == null)
		{
			throw new NullPointerException(String.valueOf(errorMessage));
		}
		return reference;
	}
}
