/*
 * Lets the user create a home, or rename and re-photo an existing one, depending on an intent flag
 * and a home uuid read at start-up. User actions are posted as enum events on a HomeEditModel, and
 * results come back through handleEvent, which toggles the save button, the waiting screen and
 * dialogs. Picking a photo runs as a chain: a permission request posted to the model, then a
 * document picker or camera capture, then PictureCropActivity, whose cropped file path becomes
 * imagePath. Saving posts a create or update event; a successful result triggers a homes reload,
 * and only the reload result ends the waiting state.
 */
package com.cyritro.deltaleakdetector.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.a.a.dialog.CustomDialog;
import com.a.a.dialog.DialogHelper.ButtonCallback;
import com.a.a.event.Event;
import com.a.a.ui.ViewBinder;
import com.a.a.util.ViewUtils;
import com.cyritro.deltaleakdetector.AppUtils;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.ImageUtils;
import com.cyritro.deltaleakdetector.Permission;
import com.cyritro.deltaleakdetector.PermissionEvent;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsEvent.AnalyticsEventType;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent.AnalyticsScreenName;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent.ScreenAction;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.HomeDetailsEvent;
import com.cyritro.deltaleakdetector.model.HomeEditModel;
import com.cyritro.deltaleakdetector.view.AlertDialogs;
import com.cyritro.deltaleakdetector.view.CustomButton;
import com.cyritro.deltaleakdetector.view.CustomEditText;
import com.cyritro.deltaleakdetector.view.CustomTextView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * This activity allows the user to create a new home, or edit the details of an existing one
 */

public class EditHomeActivity extends BaseActivity<HomeEditModel>
{

	/**
	 * True only when the launching intent set "areWeEditingHome". It decides create versus update
	 * on save, shows the delete button, and picks where refreshHomeImage reads the picture path
	 * from.
	 */
	private boolean editingHome;
	/**
	 * Stays empty for a new home; used for the data-store lookups in refreshHomeImage and on save.
	 */
	private String homeUuid;
	/**
	 * Assigned only when editing, so it stays null for a new home, which the name-field setup
	 * relies on to start empty.
	 */
	private WeakReference<DeltaHome> homeRef;
	private CustomEditText homeNameField;
	private CustomTextView saveButton;
	private ImageView homePhotoView;
	private RelativeLayout waitingScreen;
	private CustomButton deleteButton;
	private RelativeLayout selectImageButton;
	/**
	 * Capture target taken from the camera intent's "imageUri" extra and handed to the cropper
	 * when the camera result arrives.
	 */
	private Uri photoUri;
	/**
	 * Path saved with the home: "home" for a new home, the home's own path when editing, and the
	 * cropped file path after a successful crop.
	 */
	private String imagePath = "home";
	/**
	 * Set while a save or delete is in flight; cleared by setControlsEnabled, GO_BACK,
	 * FAILED_TO_DELETE_HOME and HOMES_LOADED_RESULT.
	 */
	private boolean saving = false;
	/**
	 * Set by the delete click so the homes-loaded result that follows does not show the saved-home
	 * dialog.
	 */
	private boolean deleted = false;
	/**
	 * Set after a successful crop; from then on name edits no longer change the save button,
	 * though a blank name is still rejected on click.
	 */
	private boolean photoCropped = false;


	/**
	 * Views, listeners and the model are built only on a fresh start; when restoredFromBundle is
	 * set nothing here runs. The model is created last, which works because the listeners that
	 * post to it fire only on later user input.
	 */
	@Override
    public void onManagerCreate(Bundle savedInstanceState)
    {
		super.onManagerCreate(savedInstanceState);
		if (!restoredFromBundle)
		{
			setContentView(R.layout.activity_edit_home);

			homePhotoView = ViewUtils.findViewInActivity(R.id.homePhotoImageView, this);

			selectImageButton = ViewUtils.findViewInActivity(R.id.select_image_button, this);
			// Clicks on the image area post PROMPT_IMAGE_SELECT, which handleEvent answers with
			// the photo-source dialog.
			ViewBinder.bindClick(selectImageButton, HomeDetailsEvent.PROMPT_IMAGE_SELECT);

			initSaveButton();

			deleteButton = ViewUtils.findViewInActivity(R.id.deleteButton, this);

			// let's find out if we're editing an existing home
			editingHome = getIntent().getBooleanExtra("areWeEditingHome", false);
			// just default to this value
			homeUuid = "";
			if (editingHome)
			{
				// if we're editing, we want to enable the delete button and get the home object
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Locks the controls and shows the waiting screen before posting
						// DELETE_HOME; the outcome returns as one of the HomeDetailsEvent cases in
						// handleEvent.
						DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEventType.HOME_REMOVED));
						saving = true;
						deleted = true;
						setControlsEnabled(false);
						waitingScreen.setVisibility(View.VISIBLE);
						model.postEnum(HomeDetailsEvent.DELETE_HOME);
					}
				});
				homeUuid = getIntent().getStringExtra("homeUuid");
				homeRef = DeltaManager.getInstance().getDataStore().getHomeByUuid(homeUuid);
				// Saving writes imagePath back to the home: it starts as the home's own picture,
				// so a rename without a new photo keeps it.
				imagePath = homeRef.get().getImagePath();

				refreshHomeImage();
			}

			// set up the EditText
			homeNameField = ViewUtils.findViewInActivity(R.id.homeNameEditText, this);
			// A null homeRef means a new home, so the field starts empty; the watcher is added
			// afterwards, so this setText posts no event.
			homeNameField.setText(homeRef == null ? "" : homeRef.get().getName());
			homeNameField.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Every edit posts HOME_NAME_CHANGED so handleEvent can enable or grey the
					// save button from the current text.
					model.postEnum(HomeDetailsEvent.HOME_NAME_CHANGED);
				}

				@Override
				public void afterTextChanged(Editable s)
				{

				}
			});
			// Puts the cursor after the prefilled name.
			homeNameField.setSelection(homeNameField.length());

			waitingScreen = ViewUtils.findViewInActivity(R.id.tintedWaitingScreen, this);

			model = new HomeEditModel(this);
			model.addClassListener(HomeDetailsEvent.class, this);
			model.addClassListener(HomeDataEvent.class, this);
		}
    }

	/**
	 * The save button starts grey and disabled; HOME_NAME_CHANGED with a non-blank name, or
	 * ENABLE_SAVE_BUTTON after a crop, turns it on.
	 */
	private void initSaveButton()
	{
		saveButton = ViewUtils.findViewInActivity(R.id.toolbar_button, this);
		saveButton.setTextColor(ContextCompat.getColor(this, R.color.darkGrey));
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saving = true;
				DeltaUser inUser = DeltaManager.getInstance().getCurrentUser();
				String name = homeNameField.getText().toString();
				// A blank name shows an error, clears saving and posts nothing.
				if (!AppUtils.isNotBlank(name))
				{
					showErrorDialog(R.string.home_name_cannot_be_empty);
					saving = false;
				}  else
				{
					if (!editingHome)
					{
						DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEventType.HOME_ADDED));
						// The user, the typed name and the current imagePath ("home" unless a
						// photo was cropped) go with CREATE_NEW_HOME.
						model.postEnum(HomeDetailsEvent.CREATE_NEW_HOME, inUser, name, imagePath);
					} else
					{
						// Writes the new name and imagePath onto the stored home object, then
						// posts that same weak reference with UPDATE_HOME; handleEvent's
						// UPDATE_HOME case then locks the controls.
						WeakReference<DeltaHome> weak = DeltaManager.getInstance().getDataStore().getHomeByUuid(homeUuid);
						weak.get().setName(name);
						weak.get().setImagePath(imagePath);
						model.postEnum(HomeDataEvent.UPDATE_HOME, inUser, weak);
					}
					model.postEnum(HomeDetailsEvent.ENABLE_WAITING_SCREEN);
				}
			}
		});
		saveButton.setEnabled(false);
	}

	/**
	 * Hides the waiting screen first so the dialog is visible; dismissing it re-enables the name
	 * field and the delete button.
	 */
	private void showErrorDialog(int errorMessage)
	{
		waitingScreen.setVisibility(View.GONE);
		AlertDialogs.showChoiceDialog(this, null, getString(errorMessage), false, false, new ButtonCallback()
		{
			@Override
			public void onSelect(String text)
			{
				setControlsEnabled(true);
			}
		});
	}

	/**
	 * Used for the success messages after the homes reload: dismissing finishes the screen through
	 * the model for a new home, while an edited home stays open.
	 */
	private void showRetryDialog(int messageId)
	{
		waitingScreen.setVisibility(View.GONE);
		AlertDialogs.showChoiceDialog(this, null, getString(messageId), false, false, new ButtonCallback()
		{
			@Override
			public void onSelect(String text)
			{
				setControlsEnabled(true);
				if (!editingHome) model.finish();
			}
		});
	}

	/**
	 * Toggles only the delete button and name field; the save button is set to its own current
	 * state, and saving is cleared in both directions.
	 */
	private void setControlsEnabled(boolean visibility)
	{
		deleteButton.setEnabled(visibility);
		homeNameField.setEnabled(visibility);
		saveButton.setEnabled(saveButton.isEnabled());
		saving = false;
	}

	/**
	 * When editing, the path comes from the stored home rather than imagePath, so after an update
	 * it shows what was saved; a missing or cleared reference falls back to the default drawable.
	 * For a new home, imagePath is used.
	 */
	private void refreshHomeImage()
	{
		WeakReference<DeltaHome> ref = DeltaManager.getInstance().getDataStore().getHomeByUuid(homeUuid);
		if (editingHome)
		{
			if (ref != null && ref.get() != null)
			{
				loadHomeImage(ref.get().getImagePath());
			}
			else
			{
				homePhotoView.setImageResource(R.drawable.home_photo);
			}
		} else
		{
			if (imagePath != null)
			{
				loadHomeImage(imagePath);
			} else
			{
				homePhotoView.setImageResource(R.drawable.home_photo);
			}
		}
	}

	/**
	 * Glide loads the file only if it exists on disk; otherwise the default home drawable is
	 * shown, so a path with no file still gives a picture.
	 */
	private void loadHomeImage(String filepath)
	{
		if (new File(filepath).exists())
		{
			Glide.with(this).load(new File(filepath)).into(homePhotoView);
		} else
		{
			Glide.with(this).load(R.drawable.home_photo).into(homePhotoView);
		}

	}

	/**
	 * Returns true for each handled case and false for events outside HomeDetailsEvent and
	 * HomeDataEvent or cases neither switch lists.
	 */
	@Override
	@TargetApi(23)
	protected boolean handleEvent(Event event)
	{
		HomeDetailsEvent e = event.getTypeAs(HomeDetailsEvent.class);
		if (e != null)
		{
			switch (e)
			{
				case HOME_NAME_CHANGED:
					// Once a crop has enabled saving, name edits are ignored here so the button
					// stays enabled even if the name is cleared.
					if (!photoCropped)
					{
						if (!AppUtils.isNotBlank(homeNameField.getText().toString()))
						{
							saveButton.setTextColor(ContextCompat.getColor(this, R.color.darkGrey));
							saveButton.setEnabled(false);
						} else
						{
							saveButton.setTextColor(ContextCompat.getColor(this, R.color.white));
							saveButton.setEnabled(true);
						}
					}
					return true;
				case FAILED_TO_DELETE_HOME:
					saving = false;
					showErrorDialog(R.string.failed_to_delete_home);
					return true;
				case CANT_DELETE_ONLY_HOME:
					showErrorDialog(R.string.cant_delete_only_home);
					return true;
				case CANT_DELETE_HOME_WITH_DEVICES:
					showErrorDialog(R.string.cant_delete_home_with_devices);
					return true;
				case GO_BACK:
					saving = false;
					onBackPressed();
					return true;
				// Two-choice dialog: index 0 (choose from photos) asks for the storage permission,
				// index 1 (take a photo) for the camera; cancel has no listener.
				case PROMPT_IMAGE_SELECT:
				{
					CustomDialog.Builder builder = new CustomDialog.Builder(this, R.layout.custom_dialog_layout);
					String[] choices = {getString(R.string.choose_from_photos), getString(R.string.take_new_photo)};
					builder.setPositiveButton(R.string.cancel, null);
					builder.setSingleChoiceLayout(R.layout.single_choice_layout_reduced_size);
					builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (which == 0)
							{
								model.postEnum(HomeDetailsEvent.CHECK_EXTERNAL_STORAGE_PERMISSION);
							} else if (which == 1)
							{
								model.postEnum(HomeDetailsEvent.CHECK_CAMERA_PERMISSION);
							}
							dialog.dismiss();
						}
					});
					builder.show();

					return true;
				}
				case CHECK_EXTERNAL_STORAGE_PERMISSION:
					model.postEnum(PermissionEvent.REQUEST_PERMISSIONS, Permission.READ_EXTERNAL_STORAGE);
					return true;
				case CHECK_CAMERA_PERMISSION:
					// Taking a photo needs both camera and write-storage permission, requested in
					// one event.
					model.postEnum(PermissionEvent.REQUEST_PERMISSIONS, Permission.CAMERA, Permission.WRITE_EXTERNAL_STORAGE);
					return true;
				case GET_PHOTO_FROM_EXTERNAL_STORAGE:
				{
					AnalyticsScreenEvent ev = new AnalyticsScreenEvent(ScreenAction.ENTER_SCREEN, AnalyticsScreenName.ADD_HOME_IMAGE);
					DeltaManager.getInstance().getCloudRepository().logEvent(ev);
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					String[] mimeTypes = {"image/jpeg", "image/jpg", "image/png"};
					intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
					startActivityForResult(intent, 5831);

					return true;
				}
				case GET_PHOTO_FROM_CAMERA:
				{
					// photoUri is kept because the camera result (4382) passes it to the cropper
					// instead of reading the returned intent.
					Intent intent = ImageUtils.createCaptureIntent(this);
					photoUri = intent.getParcelableExtra("imageUri");
					startActivityForResult(intent, 4382);

					return true;
				}
				case ENABLE_SAVE_BUTTON:
					saveButton.setTextColor(ContextCompat.getColor(this, R.color.white));
					saveButton.setEnabled(true);
					return true;
			}
		}
		HomeDataEvent dataEvent = event.getTypeAs(HomeDataEvent.class);
		if (dataEvent != null)
		{
			switch (dataEvent)
			{
				case CREATE_HOME_RESULT:
					// Arg 0 is the success flag; success reloads homes for the current cloud id,
					// and HOMES_LOADED_RESULT ends the flow.
					if ((boolean)event.getArg(0))
					{
						model.postEnum(HomeDataEvent.LOAD_HOMES, DeltaManager.getInstance().getCloudManager().getCognitoId());
					} else
					{
						showErrorDialog(R.string.failed_to_create_home);
					}
					return true;
				case UPDATE_HOME_RESULT:
					if ((boolean)event.getArg(0))
					{
						model.postEnum(HomeDataEvent.LOAD_HOMES, DeltaManager.getInstance().getCloudManager().getCognitoId());
					} else
					{
						showErrorDialog(R.string.failed_to_update_home);
					}
					return true;
				case HOMES_LOADED_RESULT:
					saving = false;
					boolean success = (Boolean) event.getArg(0);
					waitingScreen.setVisibility(View.GONE);
					// On a failed reload or after a delete, the waiting screen just hides with no
					// dialog.
					if (success && !deleted)
					{
						showRetryDialog(editingHome ? R.string.successfully_updated_home : R.string.successfully_created_home);
						refreshHomeImage();
					}
					return true;
				// Both cases lock the controls and show the waiting screen whenever these events
				// reach this listener.
				case UPDATE_HOME:
					setControlsEnabled(false);
					waitingScreen.setVisibility(View.VISIBLE);
					return true;
				case CREATE_HOME:
					setControlsEnabled(false);
					waitingScreen.setVisibility(View.VISIBLE);
					return true;
			}
		}
		return false;
	}


	/**
	 * Every result is first forwarded to the model as HANDLE_ACTIVITY_REQUEST_RESULT. Then 5831
	 * (picker) and 4382 (camera) both open PictureCropActivity with code 1598, and 1598 takes the
	 * cropped path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		model.postEnum(PermissionEvent.HANDLE_ACTIVITY_REQUEST_RESULT, requestCode, resultCode, data);
		if (requestCode == 5831 && resultCode == Activity.RESULT_OK)
		{
			if (data != null)
			{
				AnalyticsScreenEvent ev = new AnalyticsScreenEvent(ScreenAction.EXIT_SCREEN, AnalyticsScreenName.ADD_HOME_IMAGE);
				DeltaManager.getInstance().getCloudRepository().logEvent(ev);
				Uri uri = data.getData();
				Intent intent = new Intent(this, PictureCropActivity.class);
				intent.putExtra("picture_uri", uri);
				startActivityForResult(intent, 1598);
			}
		} else if (requestCode == 4382 && resultCode == Activity.RESULT_OK)
		{
			// The cropper receives "home_name": the existing home's name when editing, otherwise
			// "new_home".
			String name = "new_home";

			if (editingHome)
			{
				name = homeRef.get().getName();
			}

			Intent intent = new Intent(this, PictureCropActivity.class);
			intent.putExtra("home_name", name);
			intent.putExtra("picture_uri", photoUri);
			startActivityForResult(intent, 1598);
		} else if (requestCode == 1598)
		{
			// A cancelled crop leaves imagePath, photoCropped and the save button unchanged.
			if (data != null && resultCode == Activity.RESULT_OK)
			{
				imagePath = data.getStringExtra("cropped_photo_path");
				photoCropped = true;
				loadHomeImage(imagePath);
				model.postEnum(HomeDetailsEvent.ENABLE_SAVE_BUTTON);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results go to the model, which decides the next step of the photo flow.
		model.postEnum(PermissionEvent.HANDLE_PERMISSION_REQUEST_RESULT, requestCode, permissions, grantResults);
	}
}
