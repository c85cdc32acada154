/**
 * A spot the player is sent to walk to (state 61); x and y are fixed point.
 */
final class Anchor
{
	int x;
	int y;
	boolean free;

	Anchor(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** Gives the spot back once the player has reached it. */
	void release()
	{
		// Only set here; a new anchor starts with free false.
		free = true;
	}
}
