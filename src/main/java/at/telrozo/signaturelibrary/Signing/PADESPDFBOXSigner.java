/*
 * Turns a loaded PDF into a signed one in a single pass. signPDF reads the sign parameter and
 * settings from the object's status, pads the document with A4 pages up to the target page and,
 * for a visible signature, builds a one-page template with the drawn block for PDFBox to place on
 * that page. It then gives the signature interface a dictionary whose Filter and SubFilter the
 * interface itself supplies, registers the interface with PDFBox and writes an incremental save
 * whose bytes become the object's signed document. For a visible signature, the requested
 * signature also receives the block's final position.
 */
package at.telrozo.signaturelibrary.Signing;

import android.content.Context;

import at.telrozo.signaturelibrary.ConfigurationConstants;
import at.telrozo.signaturelibrary.IPlainSigner;
import at.telrozo.signaturelibrary.ISigner;
import at.telrozo.signaturelibrary.OperationStatus;
import at.telrozo.signaturelibrary.PDFBOXObject;
import at.telrozo.signaturelibrary.PDFObject;
import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.PDFBoxStamper;
import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.PDFBoxVisualObject;
import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.Table;
import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.VisualSignatureDesigner;
import at.telrozo.signaturelibrary.PdfProcessing.SignBlock.VisualSignatureProperties;
import at.telrozo.signaturelibrary.Positioning.ISettings;
import at.telrozo.signaturelibrary.Positioning.SignaturePositionImpl;
import at.telrozo.signaturelibrary.Positioning.TablePos;
import at.telrozo.signaturelibrary.RequestedSignature;
import at.telrozo.signaturelibrary.SignParameter;
import at.telrozo.signaturelibrary.Utils.exceptions.SignException;

import com.tom_roush.harmony.awt.geom.AffineTransform;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Signs a PDF with PDFBox: adds the requested page (A4) when it lies beyond the last one, draws
 * the block of the requested profile at the requested position when the signature is visible,
 * and has the signature interface sign the byte range of an incremental update.
 */
public class PADESPDFBOXSigner implements ISigner {

	/**
	 * Wraps the operation status in a PDFBOXObject, the type that signPDF casts its PDFObject back
	 * to.
	 */
	@Override
	public PDFObject buildPDFObject(OperationStatus opStatus) {
		return new PDFBOXObject(opStatus);
	}

	/**
	 * The wrapper returned here is the type that signPDF casts its SignatureInterface to, so an
	 * interface of any other type fails that cast with a ClassCastException.
	 */
	@Override
	public PDFASPDFBOXSignatureInterface buildSignaturInterface(IPlainSigner plainSigner,
																SignParameter signParam, RequestedSignature requestedSignature) {
		return new SignerWrapper(plainSigner, signParam, requestedSignature);
	}

	/**
	 * The block is visible when the sign parameter asks for visibility and gives a position.
	 *
	 * @throws SignException error.pdf.sign.01 wrapping a failure of PDFBox or of the signature
	 *                       interface; the position's and the profile's own codes
	 */
	@Override
	public void signPDF(PDFObject pdf, RequestedSignature requestedSignature,
						SignatureInterface signatureInterface, Context context) throws SignException {
		PDFBOXObject pdfObject = (PDFBOXObject) pdf;
		SignParameter parameter = pdf.getStatus().getSignParamter();
		ISettings settings = pdf.getStatus().getSettings();
		PDFASPDFBOXSignatureInterface signer = (PDFASPDFBOXSignatureInterface) signatureInterface;
		// A null visibility counts as invisible, and so does a missing position even when
		// visibility is true.
		boolean visible = Boolean.TRUE.equals(parameter.getVisibility()) && parameter.getSignaturePosition() != null;
		// An invisible signature still gets a TablePos, because its page decides whether pages are
		// added below.
		TablePos pos = visible ? new TablePos(parameter.getSignaturePosition()) : new TablePos();
		SignatureOptions options = new SignatureOptions();
		try {
			// Page numbers are 1-based here, which is why setPage below subtracts one. For
			// example, a target of page 5 on a 3-page document adds pages 4 and 5.
			if (pos.getPage() > pdfObject.getDocument().getNumberOfPages()) {
				// the pages are added in a full save, so that the signature's update only holds the signature
				while (pdfObject.getDocument().getNumberOfPages() < pos.getPage()) {
					pdfObject.getDocument().addPage(new PDPage(PDRectangle.A4));
				}
				// The enlarged document is saved in full and closed. Its bytes then replace the
				// object's original input stream before getDocument is called again on the next
				// line.
				ByteArrayOutputStream withPage = new ByteArrayOutputStream();
				pdfObject.getDocument().save(withPage);
				pdfObject.getDocument().close();
				pdfObject.setOriginalInputStream(new ByteArrayInputStream(withPage.toByteArray()));
			}
			PDDocument document = pdfObject.getDocument();
			// Without a reserved size, PDFBox keeps its default signature size. A reserved size
			// that is present is trimmed and must parse as an int.
			String size = settings.getValue(ConfigurationConstants.SIG_RESERVED_SIZE);
			if (size != null) {
				options.setPreferredSignatureSize(Integer.parseInt(size.trim()));
			}
			if (visible) {
				Table table = new Table(requestedSignature.getSignatureProfileID(), settings, context);
				// The stamper's result is cast to PDFBoxVisualObject so its width can be set and
				// read and it can draw itself into the template.
				PDFBoxVisualObject block = (PDFBoxVisualObject) new PDFBoxStamper().createVisualPDFObject(pdfObject, table);
				block.setWidth(pos.getWidth());
				block.fixWidth();
				// The designer places the block on the target page at the position's x and y. The
				// formatter rectangle {0, 0, width, height} becomes the appearance's bounding box
				// in template.
				VisualSignatureDesigner designer = new VisualSignatureDesigner(document, pos.getPage(),
						new VisualSignatureProperties(block, 0), false)
						.coordinates(pos.getX(), pos.getY())
						.formaterRectangleParams(new float[]{0, 0, block.getWidth(), block.getHeight()});
				options.setVisualSignature(new ByteArrayInputStream(template(designer, block)));
				// SignatureOptions counts pages from zero, hence the minus one.
				options.setPage(pos.getPage() - 1);

				SignaturePositionImpl position = new SignaturePositionImpl();
				position.setX(pos.getX());
				// The stored position uses the block's bottom edge: y 700 with a block 100 high
				// gives 600, the same top-minus-height as the widget rectangle built in template.
				position.setY(pos.getY() - block.getHeight());
				position.setWidth(block.getWidth());
				position.setHeight(block.getHeight());
				position.setPage(pos.getPage());
				requestedSignature.setSignaturePosition(position);
			}

			// The dictionary is handed to the interface before addSignature, so the interface
			// already has it when PDFBox calls back to sign. The sign date is the current time.
			PDSignature signature = new PDSignature();
			signature.setFilter(COSName.getPDFName(signer.getPDFFilter()));
			signature.setSubFilter(COSName.getPDFName(signer.getPDFSubFilter()));
			signature.setSignDate(Calendar.getInstance());
			signer.setPDSignature(signature);
			// From here on PDFBox holds the signer and the visual template; the signing itself
			// only runs during saveIncremental.
			document.addSignature(signature, signer, options);

			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			// The incremental save appends the new revision and calls the interface's sign with
			// the content to be signed. An IOException from that call surfaces as
			// error.pdf.sign.01.
			document.saveIncremental(signed);
			pdf.setSignedDocument(signed.toByteArray());
			document.close();
		} catch (IOException e) {
			throw new SignException("error.pdf.sign.01", e);
		} finally {
			try {
				options.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * A one-page document of the signature page's size holding the signature field, its widget
	 * at the designer's position and the block as its appearance, as PDFBox takes a visible
	 * signature.
	 */
	private static byte[] template(VisualSignatureDesigner designer, PDFBoxVisualObject block) throws IOException {
		// The template document is closed once its bytes have been written.
		try (PDDocument template = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(designer.getPageWidth(), designer.getPageHeight()));
			template.addPage(page);
			PDAcroForm acroForm = new PDAcroForm(template);
			template.getDocumentCatalog().setAcroForm(acroForm);
			// A new PDFBox signature field shares its dictionary with a single widget, so widget
			// index 0 always exists.
			PDSignatureField field = new PDSignatureField(acroForm);
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.getCOSObject().setItem(COSName.TYPE, COSName.ANNOT);
			// The rectangle's lower-left corner lies one block height below the designer's y, so
			// that y marks the block's top edge.
			widget.setRectangle(new PDRectangle(designer.getxAxis(), designer.getyAxis() - designer.getHeight(),
					designer.getWidth(), designer.getHeight()));

			float[] box = designer.getFormaterRectangleParams();
			PDAppearanceStream appearance = new PDAppearanceStream(template);
			appearance.setResources(new PDResources());
			// The box holds two corners, so {0, 0, 120, 60} gives a 120 by 60 bounding box at the
			// origin.
			appearance.setBBox(new PDRectangle(box[0], box[1], box[2] - box[0], box[3] - box[1]));
			appearance.setMatrix(new AffineTransform(designer.getAffineTransformParams()));
			// The content stream has to be closed before the appearance is attached and the
			// template saved, which the try-with-resources guarantees.
			try (PDPageContentStream stream = new PDPageContentStream(template, appearance)) {
				block.draw(stream);
			}
			PDAppearanceDictionary appearances = new PDAppearanceDictionary();
			appearances.setNormalAppearance(appearance);
			widget.setAppearance(appearances);
			// The widget goes into the page's annotations and the field into the form, where
			// PDFBox finds them when it reads the template as the visual signature.
			page.getAnnotations().add(widget);
			acroForm.getFields().add(field);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			template.save(out);
			return out.toByteArray();
		}
	}
}
