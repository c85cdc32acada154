/**
 * The game's sound player. There are no sound files (missing art): it keeps what it was asked to
 * play, and nothing is heard.
 */
final class Sound
{
	int sound = -1;
	int track = -1;

	/** Loops -1 repeats: that is a music track; anything else is a sound effect. */
	void play(int id, int loops)
	{
		// Any negative count, not only -1, is taken as a track.
		if (loops < 0)
			track = id;
		else
			sound = id;
	}
}
