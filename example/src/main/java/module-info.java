/**
 * Lets the example find an IAPIUtilFactory implementation through ServiceLoader.
 */
module APIUtilsExample {
	requires IAPIUtils;
	uses com.bh.at.iapiutil.IAPIUtilFactory;
}
