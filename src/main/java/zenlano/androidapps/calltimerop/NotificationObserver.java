package zenlano.androidapps.calltimerop;

public interface NotificationObserver {

	/**
	 * Called when the observed resource notifies
	 */
	public void onNotify(long millisLeft);


	/**
	 * Used as an index into the hub's observer array; CallNotificationScheduler accepts only 0 or
	 * 1.
	 */
	public int getSlot();
}
