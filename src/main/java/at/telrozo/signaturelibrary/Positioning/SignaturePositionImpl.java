/*
 * Mutable holder for a signature's page, position and size, read through the SignaturePosition
 * getters. The setters and the public fields store values exactly as given, with no range or page
 * check.
 */
package at.telrozo.signaturelibrary.Positioning;

import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.SignaturePosition;

public class SignaturePositionImpl implements SignaturePosition {

	public float x,y,width,height;
	public int page;
	
	@Override
	public float getHeight() {
		return height;
	}
	@Override
	public int getPage() {
		return page;
	}
	@Override
	public float getWidth() {
		return width;
	}
	@Override
	public float getX() {
		return x;
	}
	@Override
	public float getY() {
		return y;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public void setX(float x) {
		this.x = x;
	}
	public void setY(float y) {
		this.y = y;
	}
	
}
