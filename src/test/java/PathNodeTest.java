/*
 * Checks that PathNode compares and prints positions by whole pixels, dropping the low 8 bits
 * (0x1F0 and 0x1A0 are both pixel 1), and that releaseChain clears every next link along a chain.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PathNodeTest
{
	@Test
	public void nodesCompareByWholePixelsPrintThemAndUnlinkTheirChain()
	{
		assertTrue(new PathNode(0x1F0, 0x300).sameTile(new PathNode(0x1A0, 0x3FF)));
		assertFalse(new PathNode(0x1FF, 0x300).sameTile(new PathNode(0x200, 0x300)));
		assertFalse(new PathNode(0x100, 0x2FF).sameTile(new PathNode(0x100, 0x300)));
		assertEquals("x:1 y:3", new PathNode(0x1F0, 0x3A0).toString());

		PathNode[] chain = { new PathNode(), new PathNode(1, 1), new PathNode(2, 2) };
		chain[0].next = chain[1];
		chain[1].next = chain[2];
		chain[0].releaseChain();
		for (int i = 0; i < chain.length; ++i)
			assertNull(chain[i].next);
	}
}
