/*
 * Value object telling where to place a signature: the target page, whether to create a new page,
 * x and y, and a rotation. Equality and hashing cover all five fields.
 */
package at.telrozo.signaturelibrary.Positioning;

public class
PositioningInstruction
{

	public boolean makeNewPage;

	public int page;
	public float x;
	public float y;
	public float rotation;

	public PositioningInstruction(boolean makeNewPage, int page, float x, float y, float rotation)
	{
		this.makeNewPage = makeNewPage;
		this.page = page;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PositioningInstruction))
			return false;
		PositioningInstruction other = (PositioningInstruction) obj;
		if (makeNewPage != other.makeNewPage)
			return false;
		if (page != other.page)
			return false;
		// Comparing raw float bits makes NaN equal to NaN and keeps 0.0 and -0.0 distinct, which
		// matches hashCode.
		if (Float.floatToIntBits(x) != Float.floatToIntBits(other.x))
			return false;
		if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
			return false;
		return Float.floatToIntBits(rotation) == Float.floatToIntBits(other.rotation);
	}

	public int
	getPage()
	{
		return this.page;
	}

	public float
	getRotation()
	{
		return this.rotation;
	}

	public float
	getX()
	{
		return this.x;
	}

	public float
	getY()
	{
		return this.y;
	}

	/**
	 * The fields are public and mutable, so changing one after the instance is stored in a
	 * hash-based collection changes its hash and strands the entry.
	 */
	@Override
	public int
	hashCode()
	{
		int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.makeNewPage ? 1231 : 1237);
		result = prime * result + this.page;
		result = prime * result + Float.floatToIntBits(this.x);
		result = prime * result + Float.floatToIntBits(this.y);
		return prime * result + Float.floatToIntBits(this.rotation);
	}

	public boolean
	isMakeNewPage()
	{
		return this.makeNewPage;
	}

	@Override
	public String
	toString()
	{
		return "PositioningInstruction [page=" + this.page + ", make_new_page=" + this.makeNewPage + ", x=" + this.x + ", y=" + this.y + ", r=" + this.rotation + "]";
	}

}
