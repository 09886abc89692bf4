/*
 * Shows the last screen of a password reset after the new credentials have been sent,
 * electronically or by letter as given by PwdResetActivity's electronic-delivery flag. Both modes
 * fill the same text views with different strings and hide the views they do not use. In the
 * letter mode a tracking link replaces the ##link## marker in one text. The link can arrive before
 * or after the view exists, so it is kept in a field and applied by both onCreateView and
 * setTrackingLink. The OK button and cancel both end the flow by passing -1 to the activity's
 * handleError.
 */
package at.lanrotia.mobsig.library.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.lanrotia.mobsig.library.PwdResetActivity;
import at.lanrotia.mobsig.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************************/
/*!
  ResetPwdPostTanSent Klasse
*/
/*****************************************************************************/
public class ResetPwdPostTanSent extends DefaultFragment
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ResetPwdPostTanSent.class);
	/**
	 * Starts as an empty string, so a screen shown without a call to setTrackingLink replaces the
	 * ##link## marker with nothing. For example, "see ##link##" becomes "see ".
	 */
	private String m_TrackingLink = "";
    private View rootView;

    public ResetPwdPostTanSent()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LOGGER.info("onCreateView");

        title = getLifecycleActivity().getString(R.string.oegv_pwd_reset_title);
        
        rootView = inflater.inflate(R.layout.fragment_oegv_pwd_reset_post_tan_sent, container, false);

        // In electronic delivery the two texts and the title use the ed strings and txt9 gets a
        // further text. txt7 and txt8 are emptied and removed from the layout with GONE.
        if(((PwdResetActivity)fragmentActivity).getElectronicDelivery())
        {
            TextView txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt);
            if(null != txtView)
            {
            	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_txt1)));
            }

            txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt6);
            if(null != txtView)
            {
            	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_txt2)));
            }

            txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt7);
            if(null != txtView)
            {
            	txtView.setText("");
            	txtView.setVisibility(View.GONE);
            }

            txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt8);
            if(null != txtView)
            {
            	txtView.setText("");
            	txtView.setVisibility(View.GONE);
            }

            txtView = (TextView) rootView.findViewById(R.id.pwd_reset_title_post_tan);
            if(null != txtView)
            {
            	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_title)));
            }

            txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt9);
            if(null != txtView)
            {
            	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_ed_sent_txt3)));
            }
        }
        else
        {
            // In letter delivery txt1 to txt4 and the title use the post strings, while txt9 and
            // the highlight box are hidden.
            TextView txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt);
            if(null != txtView)
            {
            	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt1)));
            }

            txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt6);
            if(null != txtView)
            {
            	// Tracking-Link einsetzen, falls er vor dem Erzeugen der View gesetzt wurde
            	String text = getString(R.string.oegv_pwd_reset_post_sent_txt2);
            	// With a null link the marker is left in the text here, whereas setTrackingLink
            	// substitutes an empty string for null.
            	if(null != m_TrackingLink)
            	{
            		text = text.replace("##link##", m_TrackingLink);
            	}
            	txtView.setText(Html.fromHtml(text));
            }

            txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt7);
            if(null != txtView)
            {
            	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt3)));
            }

            txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt8);
            if(null != txtView)
            {
            	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt4)));
            }

            txtView = (TextView) rootView.findViewById(R.id.pwd_reset_title_post_tan);
            if(null != txtView)
            {
            	txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_title)));
            }

            txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt9);
            if(null != txtView)
            {
            	txtView.setText("");
            	txtView.setVisibility(View.GONE);
            }

            View uiView = rootView.findViewById(R.id.highlightBox);
            if(null != uiView)
            {
            	uiView.setVisibility(View.GONE);
            }
        }

        // Every way out of this screen goes through handleError(-1), either from this button or
        // from handleCancel.
        Button buttonNext = (Button) rootView.findViewById(R.id.pwd_ok);
        if(null != buttonNext)
        {
	        buttonNext.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View view)
	            {
	                next();
	            }
	        });
        }
        
        return rootView;
    }

    /**
     * Stores the link and, if the view already exists, rewrites txt6 at once from the letter-mode
     * string, replacing ##link## with the link or with an empty string for null. When called
     * before onCreateView, rootView is still null, so only the field is set and onCreateView
     * applies it later.
     */
    public void setTrackingLink(String trackingLink)
    {
    	m_TrackingLink = trackingLink;
        if(null != rootView)
        {
            TextView txtView = (TextView) rootView.findViewById(R.id.pwd_reset_txt6);
            if(null != txtView)
            {
    			txtView.setText(Html.fromHtml(getString(R.string.oegv_pwd_reset_post_sent_txt2).replace("##link##", null != m_TrackingLink ? m_TrackingLink : "")));
            }
        }
    }

    private void next()
    {
		fragmentActivity.handleError(-1);
	}

    /**
     * Cancelling behaves like the OK button and returns true to report it as handled.
     */
    @Override
    public boolean handleCancel()
    {
		fragmentActivity.handleError(-1);
        return true;
    }
}
