/*
 * Backs a signable document with a file on disk. getData reads the whole input file on each call
 * and, when the hash flag is set, returns its SHA-1 digest instead of the content. setSignature
 * writes the received bytes to an output file in the same folder as the input. The output path is
 * fixed in the constructor, so a later setInputFile leaves it pointing at the name derived from
 * the first input. Both I/O methods wrap IOException in RuntimeException.
 */
package br.com.mivovia.assinatura.assinador.signable.provider;

import br.com.mivovia.assinatura.assinador.signable.SignableIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class FileSystemSignableIO implements SignableIO {

	private File inputFile;
	private File outputFile;
	private boolean hash;
	private boolean appendSignature;
	
	public FileSystemSignableIO(File inputFile) {
		this.setInputFile(inputFile);
		this.setOutputFile(getOutputFile(inputFile));
	}
	
	public void setHash(boolean hash) {
		this.hash = hash;
	}
	
	public void setAppendSignature(boolean appendSignature) {
		this.appendSignature = appendSignature;
	}
	
	/**
	 * Define o arquivo onde ficará a assinatura gerada.
	 * @param inputFile
	 * @return File
	 */
	private File getOutputFile(File inputFile) {
		// The regex matches from the first dot that has at least one character after it to the end
		// of the name, so "report.final.pdf" becomes "report.p7s", and a name with no dot, such as
		// "report", becomes "report.p7s".
		return new File(inputFile.getParentFile(), String.format("%1$s.p7s", inputFile.getName().split("\\..+$")[0]));
	}

	@Override
	public byte[] getData() {
		try (FileInputStream inputStream = new FileInputStream(getInputFile())) {
			byte[] content = IOUtils.toByteArray(inputStream);
			return isHash() ? DigestUtils.getSha1Digest().digest(content) : content;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setSignature(byte[] signature) {
		try (FileOutputStream outputStream = new FileOutputStream(this.getOutputFile())) {
			IOUtils.write(signature, outputStream);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isHash() {
		return this.hash;
	}

	@Override
	public boolean isAppendSignature() {
		return this.appendSignature;
	}

	public File getInputFile() {
		return inputFile;
	}

	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

}
