package at.telrozo.signaturelibrary.Positioning;

import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

/**
 * A requested block position, read from "x:..;y:..;p:..;w:..;f:.." (any order, each key at most
 * once): x and y are the block's upper left corner in PDF points, y counted from the bottom of
 * the page; p is the page from 1 (a page beyond the last one is added); w is the block width and
 * f the footer line. The no-argument form asks for no position.
 */
public class TablePos {

	public float posX;
	public float posY;
	public int page;
	public float width;
	public float footer;

	public TablePos() {
	}

	/**
	 * @throws SignException error.pdf.sign.24 for an unknown key, a key given twice or a value that
	 *                       is not a number
	 */
	public TablePos(String pos) throws SignException {
		String seen = "";
		for (String part : pos.split(";")) {
			String[] keyValue = part.trim().split(":");
			String key = keyValue[0].trim();
			if (key.isEmpty() && keyValue.length == 1) continue;
			if (keyValue.length != 2 || key.length() != 1 || seen.contains(key)) {
				throw new SignException("error.pdf.sign.24");
			}
			seen += key;
			try {
				float value = Float.parseFloat(keyValue[1].trim());
				switch (key) {
					case "x": posX = value; break;
					case "y": posY = value; break;
					case "p": page = (int) value; break;
					case "w": width = value; break;
					case "f": footer = value; break;
					default: throw new SignException("error.pdf.sign.24");
				}
			} catch (NumberFormatException e) {
				throw new SignException("error.pdf.sign.24", e);
			}
		}
	}

	public int getPage() {
		return page;
	}

	public float getX() {
		return posX;
	}

	public float getY() {
		return posY;
	}

	public float getWidth() {
		return width;
	}
}
