/*
 * Shows a list of in-app messages one at a time in a dialog anchored to the bottom of the screen,
 * with previous and next buttons and a "current of total" counter. The message metadata list and
 * the optional colour settings come from the fragment arguments in onCreate, and onCreateDialog
 * inflates and wires the views. onActivityCreated restores the index, applies the colours and
 * loads the current message. Each message is fetched through PyzeManager.getMessage, and its
 * template id and button count decide which views appear. Images are downloaded and cached under
 * the message index, and action buttons open a deep link and report the click both as an event and
 * to PyzeManager.
 */
package com.valravik.android.inapp.templates.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valravik.android.Pyze;
import com.valravik.android.PyzeEvents;
import com.valravik.android.PyzeManager;
import com.valravik.android.R;
import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.PyzeInAppMessagesManager;
import com.valravik.android.inapp.common.Utility;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.inapp.imagedownload.PyzeImageCache;
import com.valravik.android.inapp.imagedownload.PyzeImageDownloader;
import com.valravik.android.inapp.templates.ui.view.MessageCountTextView;
import com.valravik.android.service.PyzeException;

import java.util.ArrayList;
import java.util.HashMap;

public class InAppNotificationTemplateDialogFragment extends DialogFragment {

	private RelativeLayout mBottomBar;
	private MessageCountTextView mMessageCounterTextView;
	private ImageView mMainImage;
	private TextView mTitleText, mTitleText1, mBodyText;
	private Button mCloseBtn, mPrevBtn, mNextBtn;
	private Button mActionButton1, mActionButton2, mActionButton3;
	private CustomMessage mCustomMessage;

	/**
	 * Replaced in onCreate by the list passed under "metadataList"; this empty list is only the
	 * value before that.
	 */
	private ArrayList<Metadata> mMetadataList = new MetadataList();
	/**
	 * Zero-based position in mMetadataList of the message on screen; the counter shows it plus
	 * one, and it is saved under "index" across recreation.
	 */
	private int mCurrentMessageIndex = 0;

	private PyzeImageDownloader pyzeImageDownloader;
	/**
	 * Bitmaps are cached under the message index as a string, not under the image URL.
	 */
	private PyzeImageCache pyzeImageCache;

	public interface OnButtonClickListener {
		void onButtonClicked(Pyze.InAppStatus inAppStatusResult);
	}

	/**
	 * Runs before onActivityCreated, so every view field is set by the time the first message is
	 * populated there.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(
				R.layout.fragment_in_app_notification_layout, null);
		builder.setView(view);

		mMainImage = (ImageView) view.findViewById(R.id.mainImage);
		mTitleText = (TextView) view.findViewById(R.id.headerTextview);
		mTitleText1 = (TextView) view.findViewById(R.id.headerTextview1);
		mBodyText = (TextView) view.findViewById(R.id.msgTextview);
		mActionButton1 = (Button) view.findViewById(R.id.firstButton);
		mActionButton2 = (Button) view.findViewById(R.id.secondButton);
		mActionButton3 = (Button) view.findViewById(R.id.thirdButton);

		mCloseBtn = (Button) view.findViewById(R.id.btn_close);
		mPrevBtn = (Button) view.findViewById(R.id.btn_previous);
		mNextBtn = (Button) view.findViewById(R.id.btn_next);
		mBottomBar = (RelativeLayout) view
				.findViewById(R.id.bottom_bar_container_0);

		mMessageCounterTextView = (MessageCountTextView) view
				.findViewById(R.id.counter_textview);

		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() also dismisses the dialog, so the close button ends the whole sequence,
				// not just the current message.
				getDialog().cancel();
			}
		});

		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeps the index inside the list: with 3 messages at index 2, 3 < 3 fails and the
				// tap does nothing.
				if (mCurrentMessageIndex + 1 < mMetadataList.size()) {
					mCurrentMessageIndex = mCurrentMessageIndex + 1;
					downloadAndShow(mCurrentMessageIndex);
					// The counter is one-based, so moving to index 1 of 3 messages shows 2 of 3.
					mMessageCounterTextView.setMessageCount(
							mCurrentMessageIndex + 1, mMetadataList.size());
				}
			}
		});

		mPrevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At index 0 the previous button does nothing.
				if (mCurrentMessageIndex - 1 >= 0) {
					mCurrentMessageIndex = mCurrentMessageIndex - 1;
					downloadAndShow(mCurrentMessageIndex);
					mMessageCounterTextView.setMessageCount(
							mCurrentMessageIndex + 1, mMetadataList.size());
				}
			}
		});

		// Optional views start hidden, so nothing template-specific shows until a message has been
		// fetched.
		makeUIElementsInvisible();

		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// setStyle has to be called here, before the dialog is created, to take effect.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		// Arguments must be set before the fragment is shown; "customMsg" may be absent, which
		// setCustomColorsIfProvided tolerates as null.
		mMetadataList = getArguments().getParcelableArrayList("metadataList");
		mCustomMessage = (CustomMessage) getArguments().getSerializable(
				"customMsg");

		pyzeImageCache = new PyzeImageCache();
		pyzeImageDownloader = new PyzeImageDownloader(
				new PyzeImageDownloader.OnImageLoaderListener() {

                    @Override
                    public void onProgressChange(int percent) {

                    }

                    @Override
					public void onError(PyzeImageDownloader.ImageError error) {
					}

					@Override
					public void onComplete(Bitmap bitmap, int tag) {
						// Every finished bitmap is cached under its tag, so returning to a message
						// reuses it without downloading again.
						pyzeImageCache.addBitmapToMemoryCache(String.valueOf(tag),
								bitmap);
						// A download can finish after the user has moved on: start at index 0, tap
						// next, and the bitmap is cached under "0" but not drawn over message 1.
						if (tag == mCurrentMessageIndex)
							mMainImage.setImageBitmap(bitmap);
					}
				});

	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		// A restored index overrides the default 0 so recreation reopens the same message.
		if (savedState != null)
			mCurrentMessageIndex = savedState.getInt("index");

		setCustomColorsIfProvided();
		// With a single message there is nowhere to navigate, so both arrows are removed.
		if (mMetadataList.size() == 1)
			hideNavigationButtons();
		mMessageCounterTextView.setMessageCount(mCurrentMessageIndex + 1,
				mMetadataList.size());
		downloadAndShow(mCurrentMessageIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The dialog window exists only once the dialog is started, so its attributes are adjusted
		// here rather than in onCreateDialog.
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.dimAmount = 0.6f;
		window.setAttributes(params);
		// A transparent window background lets only the inflated layout's own backgrounds show.
		window.setBackgroundDrawableResource(android.R.color.transparent);

		// 0.75 gives a panel three quarters of the display height.
		setDialogPosition(0.75f);
	}

	/**
	 * Each colour is applied only when it passes isValidColor; otherwise the layout's defaults
	 * stay.
	 */
	private void setCustomColorsIfProvided() {
		if (mCustomMessage != null) {
			if (isValidColor(mCustomMessage.buttonTextColor)) {
				mCloseBtn.setTextColor(Color
						.parseColor(mCustomMessage.buttonTextColor));
				mPrevBtn.setTextColor(Color
						.parseColor(mCustomMessage.buttonTextColor));
				mNextBtn.setTextColor(Color
						.parseColor(mCustomMessage.buttonTextColor));
			}

			if (isValidColor(mCustomMessage.buttonBackgroundColor)) {
				mCloseBtn.setBackgroundColor(Color
						.parseColor(mCustomMessage.buttonBackgroundColor));
				mPrevBtn.setBackgroundColor(Color
						.parseColor(mCustomMessage.buttonBackgroundColor));
				mNextBtn.setBackgroundColor(Color
						.parseColor(mCustomMessage.buttonBackgroundColor));
			}

            // backgroundColor tints only the bottom navigation bar, not the whole dialog.
            if (isValidColor(mCustomMessage.backgroundColor))
            mBottomBar.setBackgroundColor(Color.parseColor(mCustomMessage.backgroundColor));

			if (isValidColor(mCustomMessage.messageCounterTextColor)) {
				mMessageCounterTextView.setTextColor(Color
						.parseColor(mCustomMessage.messageCounterTextColor));
			}
		}
	}

	private void downloadAndShow(int index) {
		// An empty list loads nothing; the index must otherwise be within the list.
		if (!mMetadataList.isEmpty()) {
			Metadata metadata = mMetadataList.get(index);
			getMessageFromCacheOrDownload(metadata,
					new OnMessageDownloadListener() {
						@Override
						public void onMessageDownloaded(Message message) {
							populateViewsOnDialogue(message);
						}
					});
		}

	}

	/**
	 * Resets every optional view first so nothing from the previous message stays visible, then
	 * shows the ones the template uses.
	 */
	private void populateViewsOnDialogue(final Message message) {

		makeUIElementsInvisible();

		// An unknown template id shows no title or image, only the body and buttons.
		switch (message.templateId) {
			case "p_temp_0":
				mMainImage.setVisibility(View.VISIBLE);
				mTitleText.setVisibility(View.VISIBLE);
				mTitleText.setText(message.title);
				loadImage(message.templateData.imageUrl);
				break;
			case "p_temp_1":
				mMainImage.setVisibility(View.VISIBLE);
				mTitleText1.setVisibility(View.VISIBLE);
				mTitleText1.setText(message.title);
				loadImage(message.templateData.imageUrl);
				break;
			case "p_temp_2":
				mTitleText.setVisibility(View.VISIBLE);
				mTitleText.setText(message.title);
				break;
		}

		// The body is set for every template.
		mBodyText.setText(message.body);

		// Cases run on into the smaller ones, so a count of 3 fills buttons 3, 2 and 1, and a
		// count of 2 fills buttons 2 and 1. A count of 0 or above 3 shows no action buttons.
		switch (message.templateData.buttons.size()) {
			case 3:
				mActionButton3.setVisibility(View.VISIBLE);
				mActionButton3
						.setText(message.templateData.buttons.get(2).title);
				String titleColor3 = message.templateData.buttons.get(2).titleColor;
				if (isValidColor(titleColor3))
					mActionButton3.setTextColor(Color.parseColor(titleColor3));
				String backgroundColor3 = message.templateData.buttons.get(2).backgroundColor;
				if (isValidColor(backgroundColor3))
					mActionButton3.setBackgroundColor(Color
							.parseColor(backgroundColor3));

				mActionButton3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The id passed is one-based and matches the button's position in the
						// list.
						handleButtonClick(3,
								message.templateData.buttons.get(2).action,
								message);
					}
				});
			case 2:
				mActionButton2.setVisibility(View.VISIBLE);
				mActionButton2
						.setText(message.templateData.buttons.get(1).title);

				String titleColor2 = message.templateData.buttons.get(1).titleColor;
				if (isValidColor(titleColor2))
					mActionButton2.setTextColor(Color.parseColor(titleColor2));

				String backgroundColor2 = message.templateData.buttons.get(1).backgroundColor;
				if (isValidColor(backgroundColor2))
					mActionButton2.setBackgroundColor(Color
							.parseColor(backgroundColor2));

				mActionButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						handleButtonClick(2,
								message.templateData.buttons.get(1).action,
								message);
					}
				});
				// $FALL-THROUGH$
			case 1:
				mActionButton1.setVisibility(View.VISIBLE);
				mActionButton1
						.setText(message.templateData.buttons.get(0).title);

				String titleColor1 = message.templateData.buttons.get(0).titleColor;
				if (isValidColor(titleColor1))
					mActionButton1.setTextColor(Color.parseColor(titleColor1));
				String backgroundColor1 = message.templateData.buttons.get(0).backgroundColor;
				if (isValidColor(backgroundColor1))
					mActionButton1.setBackgroundColor(Color
							.parseColor(backgroundColor1));

				mActionButton1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						handleButtonClick(1,
								message.templateData.buttons.get(0).action,
								message);
					}
				});
				break;
		}
	}

	/**
	 * GONE rather than INVISIBLE, so hidden views take no space and the layout closes up.
	 */
	private void makeUIElementsInvisible() {
		mTitleText.setVisibility(View.GONE);
		mTitleText1.setVisibility(View.GONE);
		mMainImage.setVisibility(View.GONE);
		mActionButton1.setVisibility(View.GONE);
		mActionButton2.setVisibility(View.GONE);
		mActionButton3.setVisibility(View.GONE);
	}

	/**
	 * Fills the width and sets the height to a fraction of the display height.
	 */
	private void setDialogPosition(float percent) {
		Window window = getDialog().getWindow();
		// Taps outside the panel do not close it.
		getDialog().setCanceledOnTouchOutside(false);
		Point size = new Point();
		// Get current window size
		window.getWindowManager().getDefaultDisplay().getSize(size);
		// Define required size of dialog box according to window size and set
		// window attributes.
		int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		// For example, a 1920-pixel-high display gives (int)(1920 * 0.75) = 1440.
		int dialogHeight = (int) (size.y * percent);
		window.setLayout(dialogWidth, dialogHeight);
		window.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);

	}

	public interface OnMessageDownloadListener {
		void onMessageDownloaded(Message message);
	}

	private void getMessageFromCacheOrDownload(Metadata metadata,
			final OnMessageDownloadListener listener) {
		try {
			PyzeManager.getMessage(metadata.mid, metadata.cid,
					new PyzeInAppMessagesManager.GetMessageListener() {
						@Override
						public void onMessageDownloaded(Message message) {
							// The result is dropped if the fragment is detached or its activity is
							// finishing, so views of a closed dialog are not touched.
							if (getActivity() != null) {
								if (!getActivity().isFinishing()) {
									listener.onMessageDownloaded(message);
								}
							}
						}
					});
		} catch (PyzeException e) {
			// On failure the stack trace is printed and no message is shown.
			e.printStackTrace();
		}
	}

	private void loadImage(String imageURL) {

		// The lookup uses the current index, so a cached image belongs to the message at that
		// position.
		if (pyzeImageCache
				.getBitmapFromMemCache(String.valueOf(mCurrentMessageIndex)) != null) {
			mMainImage.setImageBitmap(pyzeImageCache
					.getBitmapFromMemCache(String.valueOf(mCurrentMessageIndex)));
		} else {
			// Clearing first keeps the previous message's picture from showing while the new one
			// downloads.
			mMainImage.setImageBitmap(null);
			// The index is the tag that onComplete compares with mCurrentMessageIndex.
			pyzeImageDownloader.download(imageURL, false, mCurrentMessageIndex);
		}

	}

	private void handleButtonClick(final int buttonId,
			final String deeplinkUrl, Message message) {

        String mid = message.metadata.mid;
        String cid = message.metadata.cid;
        // Attributes posted with the call-to-action event: ids, one-based button number, title,
        // and the URL when one is present.
        HashMap<String, String> eventAttr = new HashMap<String, String>();
        eventAttr.put("cid", cid);
        eventAttr.put("mid", mid);
        eventAttr.put("buttonId", Integer.toString(buttonId));
        eventAttr.put("title", message.title);
        // Stays false when there is no URL, so InAppStatus reports failure for buttons without a
        // link.
        boolean status = false;
        if (!TextUtils.isEmpty(deeplinkUrl)) {
            eventAttr.put("url", deeplinkUrl);
            status = Utility.openDeepLink(getActivity(), deeplinkUrl);

            if (status) {
                // The status is sent as the enum constant's ordinal, so reordering DeeplinkStatus
                // changes the values sent.
                eventAttr.put("deeplink", String.valueOf(Constants.DeeplinkStatus.PyzeDeepLinkCallSuccessfull.ordinal()));
            } else {
                eventAttr.put("deeplink", String.valueOf(Constants.DeeplinkStatus.PyzeDeepLinkCallFailed.ordinal()));
            }

        } else
            eventAttr.put("deeplink", String.valueOf(Constants.DeeplinkStatus.PyzeDeepLinkNotProvided.ordinal()));
        // The event is posted before PyzeManager is told about the click.
        PyzeEvents.postCustomEventWithAttributes(
                "Pyze.InAppCallToAction", eventAttr);

        Pyze.InAppStatus inAppStatus = new Pyze.InAppStatus();
        inAppStatus.mId = mid;
        inAppStatus.cId = cid;
        inAppStatus.buttonId = buttonId;
        inAppStatus.title = message.title;
        inAppStatus.deeplinkUrl = deeplinkUrl;
        inAppStatus.status = status;
        PyzeManager.onInAppButtonClicked(inAppStatus);

	}

	private boolean isValidColor(String color) {
		// Checks only the "#" prefix and length: "#RRGGBB" (7 characters) or "#AARRGGBB" (9) pass,
		// while "#F00" (4) is rejected.
		return !TextUtils.isEmpty(color) && color.startsWith("#")
				&& (color.length() == 7 || color.length() == 9);
	}

	private void hideNavigationButtons() {
		mPrevBtn.setVisibility(View.GONE);
		mNextBtn.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onActivityCreated so a recreated dialog returns to the same message.
		outState.putInt("index", mCurrentMessageIndex);
	}

}
