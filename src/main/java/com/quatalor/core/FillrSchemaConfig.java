package com.quatalor.core;

/**
 * Where the profile schema is downloaded from, per language, and the app file it is kept in.
 */
public class FillrSchemaConfig {

	public static final FillrSchemaConfig schema = new FillrSchemaConfig("schema.xsd");

	private final String fileName;

	private FillrSchemaConfig(String fileName) {
		this.fileName = fileName;
	}

	public String getEndPoint(String language) {
		// E.g. language "en" gives the schema endpoint followed by "/en/schema.xsd".
		return FillrEnv.env.getSchemaEndPoint() + "/" + language + "/" + fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
