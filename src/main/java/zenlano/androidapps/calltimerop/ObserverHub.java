package zenlano.androidapps.calltimerop;

/**
 * register places an observer by its slot; dispatch receives the milliseconds left and decides
 * whether observers fire.
 */
public interface ObserverHub {

	public void register(final NotificationObserver observer);
	public void dispatch(final long millisLeft);
}
