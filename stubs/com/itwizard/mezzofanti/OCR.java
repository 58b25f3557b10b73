/*
 * Stand-in for the outside OCR library com.itwizard.mezzofanti.OCR and its native engine, which
 * no registry serves. It has only the members that SelectActivity calls, and hands the
 * recognition on to Debian's tesseract command line (packages tesseract-ocr, tesseract-ocr-eng).
 */
package com.itwizard.mezzofanti;

import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class OCR {
	private static final String OUT_DIR = "/sdcard/tessdata/out/";
	private static final File IMAGE = new File(OUT_DIR + "tessinput.tif");
	/** tesseract writes out.txt and out.tsv beside this base name. */
	private static final String OUT_BASE = OUT_DIR + "out";
	/** Engine 2 leaves out the words whose confidence is below this. */
	private static final float MIN_CONFIDENCE = 60;

	private static OCR sInstance;
	private String mLanguage = "eng";
	private boolean mFilter = false;
	private List<Float> mConfidences = new ArrayList<Float>();
	private float mMeanConfidence;

	public static synchronized OCR get() {
		if (sInstance == null) {
			sInstance = new OCR();
		}
		return sInstance;
	}

	public void initializeNativeDataNative() {
		new File(OUT_DIR).mkdirs();
		mConfidences.clear();
	}

	public void SetLanguage(String language) {
		mLanguage = language;
	}

	/** true is engine 2: uncertain words are left out; false is engine 1: every word is kept. */
	public void setFilter(boolean filter) {
		mFilter = filter;
	}

	/**
	 * Reads the text in the ARGB pixels, line breaks kept. The two flags tune the native engine's
	 * layout analysis; tesseract does its own, so they are not used. Returns "" when tesseract
	 * fails.
	 */
	public String ImgOCRAndFilter(int[] pixels, int width, int height, boolean option1, boolean option2) {
		try {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, width, height, pixels, 0, width);
			ImageIO.write(image, "tif", IMAGE);
			Process tesseract = new ProcessBuilder("tesseract", IMAGE.getPath(), OUT_BASE, "-l", mLanguage, "txt", "tsv")
					.redirectErrorStream(true).start();
			tesseract.getInputStream().transferTo(OutputStream.nullOutputStream());
			if (tesseract.waitFor() != 0) {
				Log.e("OCR", "tesseract exited with " + tesseract.exitValue());
				return "";
			}
			String text = Files.readString(new File(OUT_BASE + ".txt").toPath()).replace("\f", "");
			return readWords(Files.readAllLines(new File(OUT_BASE + ".tsv").toPath()), text);
		} catch (IOException | InterruptedException e) {
			Log.e("OCR", "" + e);
			return "";
		}
	}

	/**
	 * Keeps the confidences of the words in the result. Without the filter the result is the text
	 * as read; with it, the words at or above MIN_CONFIDENCE, a blank line between paragraphs and
	 * a line break between lines, as tesseract's own text has them.
	 */
	private String readWords(List<String> tsv, String text) {
		StringBuilder kept = new StringBuilder();
		String lastLine = null, lastParagraph = null;
		for (String row : tsv.subList(1, tsv.size())) {
			// level page block paragraph line word left top width height confidence text
			String[] f = row.split("\t", 12);
			if (f.length < 12 || !f[0].equals("5") || f[11].isBlank()) {
				continue;
			}
			float confidence = Float.parseFloat(f[10]);
			if (mFilter && confidence < MIN_CONFIDENCE) {
				continue;
			}
			String paragraph = f[2] + "." + f[3], line = paragraph + "." + f[4];
			if (lastLine != null) {
				kept.append(!paragraph.equals(lastParagraph) ? "\n\n" : !line.equals(lastLine) ? "\n" : " ");
			}
			kept.append(f[11].trim());
			lastLine = line;
			lastParagraph = paragraph;
			mConfidences.add(confidence);
		}
		return mFilter ? kept.toString() : text;
	}

	public void SaveMeanConfidence() {
		float sum = 0;
		for (float c : mConfidences) {
			sum += c;
		}
		mMeanConfidence = mConfidences.isEmpty() ? 0 : sum / mConfidences.size();
		Log.i("OCR", "mean word confidence " + mMeanConfidence);
	}

	public void OCRClean() {
		new File(OUT_BASE + ".tsv").delete();
	}
}
