/*
 * Holds the four kinds of row a PDF page list shows: a rendered page, a button to add a page, an
 * added page with a remove button, and a row that is shown only. Because the class is sealed, the
 * adapter can cast to these classes by view type. The button rows only pass clicks to a lambda the
 * adapter hands in through bind.
 */
package com.selvivex.sign.plugin.viewpdf.base

import android.graphics.Point
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import com.selvivex.sign.plugin.databinding.ItemAddedPdfPageBinding
import com.selvivex.sign.plugin.databinding.ItemNoAdditionalPagePossibleBinding
import com.selvivex.sign.plugin.databinding.ItemPdfNewPageBinding
import com.selvivex.sign.plugin.databinding.ItemPdfPageBinding
import com.selvivex.sign.plugin.util.setContentToPdfPage

sealed class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    class PdfPageViewHolder(val viewBinding: ItemPdfPageBinding) :
        PageViewHolder(viewBinding.root) {

        fun bind(page: Int, pdfDocument: PdfDocument?, pdfiumCore: PdfiumCore, realDisplaySize: Point) {
            viewBinding.ivPdf.setContentToPdfPage(page, pdfDocument, pdfiumCore, realDisplaySize)
        }
    }

    class NewPageViewHolder(private val viewBinding: ItemPdfNewPageBinding) :
        PageViewHolder(viewBinding.root) {

        fun bind(onClick: () -> Unit) {
            // setOnClickListener replaces any earlier listener, so rebinding a recycled holder
            // leaves it with a single handler.
            viewBinding.ivAddPage.setOnClickListener {
                onClick()
            }
        }
    }

    class AddedPageViewHolder(val viewBinding: ItemAddedPdfPageBinding) :
        PageViewHolder(viewBinding.root) {

        fun bind(onClick: () -> Unit) {
            viewBinding.ivRemovePage.setOnClickListener {
                onClick()
            }
        }
    }

    class NoAdditionalPagePossibleViewHolder(val viewBinding: ItemNoAdditionalPagePossibleBinding) :
        PageViewHolder(viewBinding.root)
}
