/*
 * Contract for a visual PDF element whose width can be set, read or fixed and whose height is
 * read.
 */
package at.telrozo.signaturelibrary;

import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

public interface IPDFVisualObject {
	public void fixWidth() throws SignException;

	public float getHeight();

	public void setWidth(float width);

	public float getWidth();
}
