/**
 * What the heads-up display shows besides the stage.
 */
final class HudState
{
	/** The beacon call-in's countdown is drawn over the beacon. */
	static boolean showTimer;
}
