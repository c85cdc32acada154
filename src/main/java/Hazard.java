/**
 * A stage hazard that pushes what the player carries; strength is in whole pixels a frame.
 */
final class Hazard
{
	boolean active;
	/**
	 * Not scaled by 256, unlike actor velocities.
	 */
	int strength;
}
