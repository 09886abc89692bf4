/*
 * Fills list rows with TAN details (identification URL, reference value and a German document
 * count) and keeps a list of progress-bar countdowns that can all be cancelled at once. getView
 * reuses recycled rows through a ViewHolder stored in the view tag, and it inflates a themed
 * layout only for new rows. initTimer derives elapsed time from a TAN's remaining validity against
 * a fixed five-minute window and starts a countdown. If the TAN has already expired, it cancels
 * every timer and reports an error to the activity instead.
 */
package at.lanrotia.mobsig.library.used;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.lanrotia.mobsig.library.R;
import at.lanrotia.mobsig.library.activity.BaseAppCompatActivity;
import at.lanrotia.mobsig.library.dataClasses.TanInfo;
import at.lanrotia.mobsig.library.util.DateUtil;
import at.lanrotia.mobsig.library.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class TanInfoArrayAdapter extends ArrayAdapter<TanInfo> {

    private List<ProgressBarCountdownTimer> countdownTimer = new ArrayList<>();
    private ITimeOverHandler iTimeOverHandler;
    private Activity activity;
    private Context context;

    public TanInfoArrayAdapter(Context context, int resource, List<TanInfo> objects, ITimeOverHandler iTimeOverHandler, Activity activity) {
        super(context, resource, objects);
        this.iTimeOverHandler = iTimeOverHandler;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TanInfo info = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // The layout choice and the dark-theme arrow icon are applied only when a row is inflated;
        // a recycled row keeps whatever it got when it was first created.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (ThemeUtil.isOegv(context)) {
                convertView = inflater.inflate(R.layout.list_oegv_item_tan, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.list_lanrotia_item_tan, parent, false);
            }

            if (ThemeUtil.isDarkThemeSelected(getContext()) == true) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.tan_list_item_arrows);
                imageView.setBackgroundResource(R.drawable.button_arrows_white);
            }

            viewHolder.identificationUrl = (TextView) convertView.findViewById(R.id.tan_list_item_url);
            viewHolder.referenceValue = (TextView) convertView.findViewById(R.id.tan_list_item_reference_value);
            viewHolder.numberOfDocuments = (TextView) convertView.findViewById(R.id.tan_list_item_number_of_documents);
            viewHolder.info = info;
            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.info = info;
            result = convertView;
        }

        viewHolder.identificationUrl.setText(info.getIdentificationURL());
        viewHolder.referenceValue.setText(info.getReferenceValue());

        String numberOfDocuments;
        // The singular form is used only for exactly one; zero gives "0 Dokumente".
        if (info.getNumberOfDocuments() == 1) {
            numberOfDocuments = "1 Dokument";
        } else {
            numberOfDocuments = info.getNumberOfDocuments() + " Dokumente";
        }
        viewHolder.numberOfDocuments.setText(numberOfDocuments);

        return result;
    }

    private void initTimer(ProgressBar progressBarValidTo, TanInfo info) {
        int validityInSeconds = DateUtil.getValidityInSeconds(info.getValidTo());

        int maxTanValiditySeconds = 300; // 5 minutes
        if (validityInSeconds > 0) {
            // Example: with 120 seconds left, elapsedSeconds is 180, so the bar starts at 180 of
            // 300 and counts through the last 120.
            int elapsedSeconds = maxTanValiditySeconds - validityInSeconds;

            ProgressBarCountdownTimer countdownTimer = new ProgressBarCountdownTimer(progressBarValidTo, maxTanValiditySeconds, elapsedSeconds, iTimeOverHandler);
            countdownTimer.startCountdown();
            this.countdownTimer.add(countdownTimer);
        } else {
            // A validity of zero or less stops every countdown started so far; the activity must
            // be a BaseAppCompatActivity, or the cast below throws ClassCastException.
            cancelAllTimer();
            ((BaseAppCompatActivity) activity).handleError(1);
        }
    }

    public void cancelAllTimer() {
        // Entries are cancelled but kept in the list, so later calls cancel them again; null
        // entries are skipped.
        for (ProgressBarCountdownTimer ct : countdownTimer) {
            if (ct != null) {
                ct.cancelCountdown();
            }
        }
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TanInfo info;
        TextView identificationUrl;
        TextView referenceValue;
        TextView numberOfDocuments;
    }
}
