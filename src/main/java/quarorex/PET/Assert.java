/*
 * Throws AssertionError from fail() whenever a checked condition does not hold, so a broken
 * expectation stops the program at once.
 */
package quarorex.PET;

public class Assert
{
	public static void fail()
	{
		throw new AssertionError();
	}
	public static void assertNotNull(Object obj)
	{
		if (obj==null)
			fail();		
	}
	public static void assertTrue(boolean val)
	{
		if (val==false)
			fail();
	}
	public static void assertFalse(boolean val)
	{
		if (val)
			fail();
	}
	public static void assertEquals(int i1, int i2)
	{
		if (i1!=i2)
			fail();
	}
	public static void assertNotEquals(int i1, int i2)
	{
		if (i1==i2)
			fail();		
	}
}
