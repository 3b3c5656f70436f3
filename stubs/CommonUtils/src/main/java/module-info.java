// Stand-in for the CommonUtils module: only the members that APIUtils calls.
module CommonUtils {
	requires transitive ICommonAllUtils;
	exports com.bh.commonutil;
}
