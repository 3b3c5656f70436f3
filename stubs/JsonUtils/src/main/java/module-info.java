// Stand-in for the JsonUtils module: only the members that APIUtils calls, handing on to org.json.
module JsonUtils {
	requires transitive ICommonAllUtils;
	requires org.json;
	requires everit.json.schema;
	exports com.bh.jsonutil;
}
