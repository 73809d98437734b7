// Stand-in for the installer toolkit's encodings helper, which no registry serves: only the
// Latin-1 reader and writer this library calls.
package com.ibm.cic.common.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public enum Encodings {

	LATIN1(StandardCharsets.ISO_8859_1);

	private final Charset charset;

	Encodings(Charset charset) {
		this.charset = charset;
	}

	public Reader reader(InputStream in) {
		return new InputStreamReader(in, charset);
	}

	public Writer writer(File file) throws IOException {
		return new OutputStreamWriter(new FileOutputStream(file), charset);
	}
}
