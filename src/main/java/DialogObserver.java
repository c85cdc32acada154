/**
 * Told when a key driven dialog opens and closes.
 */
interface DialogObserver
{
	/**
	 * Game's handler locks the player's input until onDialogClose.
	 */
	void onDialogOpen();

	void onDialogClose();
}
