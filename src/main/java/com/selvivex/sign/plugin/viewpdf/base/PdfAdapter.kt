/*
 * Feeds a RecyclerView with one row per page of a PDF opened through Pdfium, plus an optional
 * trailing row chosen by lastPage. Setting lastPage publishes the new value on lastPageFlow and
 * rebinds the last row. getItemCount and getItemViewType both read lastPage, and the click lambdas
 * bound to the trailing row switch it between NEW_PAGE and ADDED_PAGE.
 */
package com.selvivex.sign.plugin.viewpdf.base

import android.graphics.Point
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import com.selvivex.sign.plugin.databinding.ItemAddedPdfPageBinding
import com.selvivex.sign.plugin.databinding.ItemNoAdditionalPagePossibleBinding
import com.selvivex.sign.plugin.databinding.ItemPdfNewPageBinding
import com.selvivex.sign.plugin.databinding.ItemPdfPageBinding
import com.selvivex.sign.plugin.viewpdf.base.PdfAdapter.LastPage.ADDED_PAGE
import com.selvivex.sign.plugin.viewpdf.base.PdfAdapter.LastPage.NEW_PAGE
import com.selvivex.sign.plugin.viewpdf.base.PdfAdapter.LastPage.NOTHING
import com.selvivex.sign.plugin.viewpdf.base.PdfAdapter.LastPage.NO_ADDITIONAL_PAGE_POSSIBLE
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow

const val TYPE_NEW_PAGE = 0
const val TYPE_PAGE = 1
const val TYPE_ADDED_PAGE = 2
const val TYPE_NO_ADDITIONAL_PAGE_POSSIBLE = 3

@Suppress("EXPERIMENTAL_API_USAGE")
class PdfAdapter(
    val pdfiumCore: PdfiumCore,
    val pdfDocument: PdfDocument?,
    val realDisplaySize: Point
) : RecyclerView.Adapter<PageViewHolder>() {

    private val lastPageChannel = MutableStateFlow(LastPage.NOTHING)
    val lastPageFlow: Flow<LastPage> = lastPageChannel

    /**
     * Setting the current value again does nothing. The field is updated before notifyItemChanged,
     * so itemCount already counts the trailing row for the new state.
     */
    var lastPage: LastPage = NOTHING
        set(value) {
            if (field == value) return
            lastPageChannel.tryEmit(value)
            field = value

            if (itemCount > 0) {
                notifyItemChanged(itemCount - 1)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder = when (viewType) {
        TYPE_NO_ADDITIONAL_PAGE_POSSIBLE -> PageViewHolder.NoAdditionalPagePossibleViewHolder(
            ItemNoAdditionalPagePossibleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
        TYPE_NEW_PAGE -> PageViewHolder.NewPageViewHolder(
            ItemPdfNewPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
        TYPE_ADDED_PAGE -> PageViewHolder.AddedPageViewHolder(
            ItemAddedPdfPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
        else -> PageViewHolder.PdfPageViewHolder(
            ItemPdfPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    /**
     * A null document gives no rows. Otherwise, for example, 3 pages with lastPage NEW_PAGE give 4
     * rows, and 3 pages with NOTHING give 3.
     */
    override fun getItemCount() =
        pdfDocument?.let { pdfiumCore.getPageCount(pdfDocument) + if (lastPage == NOTHING) 0 else 1 } ?: 0

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // The position is used as the page index, which holds because the extra row is always
            // the last one.
            TYPE_PAGE -> (holder as PageViewHolder.PdfPageViewHolder).bind(
                position,
                pdfDocument,
                pdfiumCore,
                realDisplaySize
            )
            // Tapping add turns the row into an added page, and tapping remove turns it back. The
            // row count stays the same, so only the last row is rebound.
            TYPE_NEW_PAGE -> (holder as PageViewHolder.NewPageViewHolder).bind {
                lastPage = ADDED_PAGE
            }
            TYPE_ADDED_PAGE -> (holder as PageViewHolder.AddedPageViewHolder).bind {
                lastPage = NEW_PAGE
            }
        }
    }

    /**
     * With 3 pages and ADDED_PAGE, position 3 is TYPE_ADDED_PAGE and positions 0 to 2 are
     * TYPE_PAGE; with NOTHING every row is a page.
     */
    override fun getItemViewType(position: Int) = when {
        lastPage == NEW_PAGE && position == itemCount - 1 -> TYPE_NEW_PAGE
        lastPage == ADDED_PAGE && position == itemCount - 1 -> TYPE_ADDED_PAGE
        lastPage == NO_ADDITIONAL_PAGE_POSSIBLE && position == itemCount - 1 -> TYPE_NO_ADDITIONAL_PAGE_POSSIBLE
        else -> TYPE_PAGE
    }

    enum class LastPage {
        NEW_PAGE, ADDED_PAGE, NO_ADDITIONAL_PAGE_POSSIBLE, NOTHING
    }
}
