/**
 * Declares the module's dependencies, exports the apiutil package and registers CyAPIUtilFactory
 * as the IAPIUtilFactory service.
 */
module APIUtils {
	requires ICommonAllUtils;
	requires CommonUtils;
	requires JsonUtils;
	requires java.net.http;
	requires org.slf4j;
	requires IAPIUtils;
	requires org.jetbrains.annotations;
	exports com.bh.at.apiutil;
	provides com.bh.at.iapiutil.IAPIUtilFactory with com.bh.at.apiutil.CyAPIUtilFactory;
}
