// Stand-in for the ICommonAllUtils module: only the types that APIUtils uses.
module ICommonAllUtils {
	exports com.bh.icommonallutil;
}
