package app.callback;

/**
 * The activity a running ConversionTask reports to (ConversionActivity); MainService detaches it.
 */
public interface CompanionListener {
}
