/*
 * Builds a Dialog from an inflated layout: the Builder collects text, listeners and list items
 * through chained setters, and create() inflates the layout, fills the known child views it finds
 * and hides those with nothing to show. Each button runs its listener, if any, and then dismisses
 * the dialog. A list of items, if given, is added to the content container as a single- or
 * multi-choice ListView, followed by any custom view. show() is create() followed by showing the
 * dialog.
 */
package com.a.a.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.library.R;

public class CustomDialog extends Dialog {

	/**
	 * Plain Dialog with the given theme; its content is supplied by Builder.create().
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String positiveText;
		private String negativeText;
		private String neutralText;
		private String message;
		private String[] items;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnClickListener neutralListener;
		private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
		private boolean showProgress;
		private View customView;
		/**
		 * -1 makes create() inflate R.layout.dialog_layout; any other value is inflated as the
		 * layout resource itself.
		 */
		private int layoutResId = -1;
		private boolean cancelable;
		/**
		 * Theme handed to the CustomDialog constructor in create().
		 */
		private int theme = R.style.Dialog;
		/**
		 * Row checked in single-choice mode; create() ignores it unless 0 <= selectedIndex <
		 * items.length.
		 */
		private int selectedIndex;
		private int multiChoiceLayout = android.R.layout.select_dialog_multichoice;
		private int singleChoiceLayout = android.R.layout.select_dialog_singlechoice;
		private boolean multiChoice;
		private boolean[] checkedItems;

		/**
		 * The second argument is the layout resource, not a theme; pass -1 for the default layout.
		 */
		public Builder(Context context, int resId) {
			this.context = context;
			this.layoutResId = resId;
		}

		/**
		 * Set the Dialog message from String
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Defaults to false, so unless set, the back key and outside touches do not cancel the
		 * dialog.
		 */
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * Set layout used for {@link #setSingleChoiceItems(String[], int, DialogInterface.OnClickListener)}
		 * 
		 * @param singleChoiceLayout
		 * @return
		 */
		public Builder setSingleChoiceLayout(int singleChoiceLayout) {
			this.singleChoiceLayout = singleChoiceLayout;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(int message) {
			// The resource is resolved to a String now, with the builder's context, not when the
			// dialog is created.
			this.message = context.getText(message).toString();
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(int title) {
			this.title = context.getText(title).toString();
			return this;
		}

		/**
		 * Set the Dialog title from String
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/*
		 * Set a custom content view
		 */
		public Builder setCustomView(View view) {
			this.customView = view;
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * 
		 * @param positiveText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(int positiveText, DialogInterface.OnClickListener listener) {
			this.positiveText = context.getText(positiveText).toString();
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Set the positive button text and it's listener
		 * 
		 * @param positiveText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(String positiveText, DialogInterface.OnClickListener listener) {
			this.positiveText = positiveText;
			this.positiveListener = listener;
			return this;
		}

		/**
		 * Set the Neutral button text and it's listener
		 * 
		 * @param neutralText
		 * @param listener
		 * @return
		 */
		public Builder setNeutralButton(String neutralText, DialogInterface.OnClickListener listener) {
			this.neutralText = neutralText;
			this.neutralListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 * 
		 * @param negativeText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(int negativeText, DialogInterface.OnClickListener listener) {
			this.negativeText = context.getText(negativeText).toString();
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Set the negative button text and it's listener
		 * 
		 * @param negativeText
		 * @param listener
		 * @return
		 */
		public Builder setNegativeButton(String negativeText, DialogInterface.OnClickListener listener) {
			this.negativeText = negativeText;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * Set the list items and the clicklistener for the positive button
		 * clicked state.
		 * 
		 * @param items
		 * @param onClickListener
		 * @return
		 */
		public Builder setSingleChoiceItems(String[] items, int selectedIndex, DialogInterface.OnClickListener onClickListener) {
			// The same listener becomes the positive button's listener, so it receives either a
			// row position from an item click or DialogInterface.BUTTON_POSITIVE (-1) if a
			// positive button is also set; a later setPositiveButton call replaces it.
			this.positiveListener = onClickListener;
			this.items = items;
			this.selectedIndex = selectedIndex;
			return this;
		}

		@SuppressLint({ "InlinedApi", "Override" })
		public CustomDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final CustomDialog dialog = new CustomDialog(context, theme);
			dialog.setCancelable(cancelable);
			View layout = null;
			if (layoutResId == -1) {
				layout = inflater.inflate(R.layout.dialog_layout, null);
			} else {
				layout = inflater.inflate(layoutResId, null);
			}

			// The lookups for progress, title, buttons and message accept a layout without that
			// view: a null result skips the element. The bar stays visible only when showProgress
			// is true.
			ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);
			if (progress != null) {
				if (!showProgress) {
					progress.setVisibility(View.GONE);
				} else {
					progress.setVisibility(View.VISIBLE);
				}
			}
			// add the contentView to the dialog body
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// set the dialog title
			if (((TextView) layout.findViewById(R.id.title)) != null) {
				// A missing title hides the title view instead of leaving an empty row.
				if (title != null) {
					((TextView) layout.findViewById(R.id.title)).setText(title);
				} else {
					((TextView) layout.findViewById(R.id.title)).setVisibility(View.GONE);
				}
			}

			// set the positive button
			Button button = (Button) layout.findViewById(R.id.positiveButton);
			if (button != null) {
				// Text decides visibility: a button with no text is hidden even if a listener was
				// set.
				if (positiveText != null) {
					button.setText(positiveText);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (positiveListener != null) {
								positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							}
							// Dismissal follows the listener call, so the listener runs while the
							// dialog is still showing; with a null listener the button just closes
							// it.
							dialog.dismiss();
						}
					});
				} else {
					button.setVisibility(View.GONE);
				}
			}

			// set the negative button
			button = (Button) layout.findViewById(R.id.negativeButton);
			if (button != null) {
				if (negativeText != null) {
					button.setText(negativeText);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (negativeListener != null) {
								negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
							}
							dialog.dismiss();
						}
					});
				} else {
					button.setVisibility(View.GONE);
				}
			}

			// set the neutral button
			button = (Button) layout.findViewById(R.id.neutralButton);
			if (button != null) {
				if (neutralText != null) {
					button.setText(neutralText);
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (neutralListener != null) {
								neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
							}
							dialog.dismiss();
						}
					});
				} else {
					button.setVisibility(View.GONE);
				}
			}

			// set the message
			TextView message = ((TextView) layout.findViewById(R.id.message));
			if (message != null) {
				// this.message is the builder field; the local message is the TextView.
				if (this.message != null) {
					message.setText(this.message);
				} else {
					message.setVisibility(View.GONE);
				}
			}

			// set the content area with a listview
			if (items != null) {
				// The list is built only when items were supplied, and is added to the layout's
				// content container ahead of any custom view.
				final ListView listView = new ListView(context);

				// Multi-choice rows start checked according to checkedItems, entry i applying to
				// row i.
				if (multiChoice) {
					listView.setAdapter(new ArrayAdapter<String>(context, multiChoiceLayout, items));
					listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					if (checkedItems != null) {
						// Set the checkboxes
						for (int i = 0; i < checkedItems.length; i++) {
							listView.setItemChecked(i, checkedItems[i]);
						}
					}

					// Without a multiChoiceListener, rows still toggle but nothing is reported.
					if (multiChoiceListener != null) {
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Reports the row's new checked state, which ListView has already
								// toggled before calling onItemClick.
								multiChoiceListener.onClick(dialog, position, listView.isItemChecked(position));
							}
						});
					}
				} else {
					listView.setAdapter(new ArrayAdapter<String>(context, singleChoiceLayout, items));
					listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					// Example: with three items, selectedIndex 2 checks and scrolls to the last
					// row, while -1 or 3 leaves nothing checked.
					if (selectedIndex > -1 && selectedIndex < items.length) {
						listView.setItemChecked(selectedIndex, true);
						listView.setSelection(selectedIndex);
					}
					// Tapping a row only reports its position; it does not dismiss the dialog.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if (positiveListener != null) {
								positiveListener.onClick(dialog, position);
							}
						}
					});
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.bottomMargin = 8;
				((LinearLayout) layout.findViewById(R.id.content)).addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						0));
			}

			// set the custom content
			if (customView != null) {
				((LinearLayout) layout.findViewById(R.id.content)).addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Creates and immediately shows, returning the dialog so the caller can dismiss it later.
		 */
		public CustomDialog show() {
			CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
