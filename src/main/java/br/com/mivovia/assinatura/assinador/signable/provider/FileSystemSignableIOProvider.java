/*
 * Lists the files in a base folder that pass the name filter below and wraps each one in a
 * FileSystemSignableIO, with both the hash and append flags left false.
 */
package br.com.mivovia.assinatura.assinador.signable.provider;

import br.com.mivovia.assinatura.assinador.signable.SignableIO;
import br.com.mivovia.assinatura.assinador.signable.SignableIOProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileSystemSignableIOProvider implements SignableIOProvider, FilenameFilter {
	
	private File baseFolder;
	
	public FileSystemSignableIOProvider(String filePath) {
		this.baseFolder = new File(filePath);
	}

	@Override
	public List<SignableIO> getDocumentSignatureIOList() {
		List<SignableIO> list = new ArrayList<SignableIO>();
		for(File file : baseFolder.listFiles(this))
			list.add(convertFile(file));
		return list;
	}
	
	public SignableIO convertFile(File file) {
		return new FileSystemSignableIO(file);
	}

	@Override
	public boolean accept(File dir, String name) {
		// Only the suffix is checked, ignoring case, so "a.PDF" and also a name such as "notpdf"
		// without a dot are accepted.
		return name.toLowerCase().endsWith("pdf");
	}

}
