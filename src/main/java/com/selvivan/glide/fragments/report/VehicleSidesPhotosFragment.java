/*
 * Shows the vehicle-side photo step of a damage report. On each resume it reads the report's
 * photos from the host listener, lists them, and enables the declare button only once every
 * required side has a photo. A photo is taken either after a safety warning dialog (starting at
 * side 0) or straight from a list row; both routes launch the camera activity with the photos
 * serialized to JSON. The camera's result is parsed back and stored on the listener's feedback,
 * which the following onResume reloads. The commercial flag, read from arguments in onCreateView,
 * swaps the text and icons, shows the trunk row, and is passed on to the adapter and the camera.
 */
package com.selvivan.glide.fragments.report;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.activities.OnDamageReportsFragmentsInteractionListener;
import com.selvivan.glide.activities.VehicleSidesCameraActivity;
import com.selvivan.glide.adapter.VehiclePhotosAdapter;
import com.selvivan.glide.fragments.BaseFragment;
import com.selvivan.glide.models.booking.DamageReportPhotos;
import com.selvivan.glide.utils.analytics.TrackingUtils;

import java.io.IOException;
import java.util.Objects;

public class VehicleSidesPhotosFragment extends BaseFragment
	implements View.OnClickListener, VehiclePhotosAdapter.OnVehiclePhotosClickListener
{
	public static final String TAG = VehicleSidesPhotosFragment.class.getSimpleName();
	public static final String ARG_IS_COMMERCIAL = "isCommercial";
	/**
	 * onActivityResult uses this code to tell the camera's result apart; any other request goes to
	 * the superclass.
	 */
	public static final int REQUEST_CODE_VEHICLE_PHOTOS_CAMERA = 7834;
	/**
	 * The host, set in onAttachToContext and cleared in onDetach, so every use is null-checked.
	 */
	public OnDamageReportsFragmentsInteractionListener mListener;
	/**
	 * Reloaded from the listener's feedback on each onResume; when none exists, an empty instance
	 * is used so hasPhotos can be called.
	 */
	public DamageReportPhotos damageReportPhotos;
	public View viewTakenPhotos;
	public RecyclerView recyclerPhotos;
	public View btnDeclare;
	public boolean isCommercial;

	/**
	 * The flag travels in the arguments so it survives recreation; onCreateView reads it back,
	 * defaulting to false.
	 */
	public static VehicleSidesPhotosFragment newInstance(boolean isCommercial)
	{
		VehicleSidesPhotosFragment fragment = new VehicleSidesPhotosFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_COMMERCIAL, isCommercial);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A serialization failure is only logged, and the activity then starts without the
	 * vehiclePhotos extra; currentSide is the side to shoot first.
	 */
	private void openVehicleSidesCameraScreen(int currentSide)
	{
		Intent intent = new Intent(getContext(), VehicleSidesCameraActivity.class);
		try
		{
			intent.putExtra("vehiclePhotos", LoganSquare.serialize(damageReportPhotos));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		intent.putExtra("isCommercial", isCommercial);
		intent.putExtra("currentSide", currentSide);
		// True only when a listener exists and reports the START_BOOKING feedback type.
		intent.putExtra("isStartFeedback",
				mListener != null && "START_BOOKING".equals(mListener.getFeedbackType()));

		startActivityForResult(intent, REQUEST_CODE_VEHICLE_PHOTOS_CAMERA);
	}

	/**
	 * Uses the same start/end category rule as getScreenTrackingData, but with the warning
	 * dialog's screen name.
	 */
	private void trackVehiclePhotosWarningScreen()
	{
		Bundle bundle = new Bundle();
		bundle.putString("pageTopCategory", "DamageReport");
		boolean isStartFeedback = mListener != null && "START_BOOKING".equals(mListener.getFeedbackType());
		bundle.putString("pageCategory", isStartFeedback
				? "StartDamageReport" : "EndDamageReport");
		bundle.putString("screenName", "VehiclePhotosWarning");
		TrackingUtils.trackScreenView(bundle);
	}

	public String getTitle()
	{
		// getString throws when the fragment has no context, so the title falls back to an empty
		// string.
		try
		{
			return getString(R.string.vehicle_photos_screen_title);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	@Override
	public Bundle getScreenTrackingData()
	{
		Bundle bundle = new Bundle();
		bundle.putString("pageTopCategory", "DamageReport");
		boolean isStartFeedback = mListener != null && "START_BOOKING".equals(mListener.getFeedbackType());
		bundle.putString("pageCategory", isStartFeedback
				? "StartDamageReport" : "EndDamageReport");
		// For example, null state or no photos gives VehiclePhotosBeginning, and a single photo is
		// enough for VehiclePhotosList.
		bundle.putString("screenName", damageReportPhotos == null || !damageReportPhotos.hasPhotos()
				? "VehiclePhotosBeginning"
				: "VehiclePhotosList");
		return bundle;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an OK result for the camera request is handled here; every other result, including
		// a cancelled camera, goes to the superclass.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_VEHICLE_PHOTOS_CAMERA)
		{
			if (data.hasExtra("vehiclePhotos"))
			{
				try
				{
					String vehiclePhotosString = data.getStringExtra("vehiclePhotos");
					// The parsed photos replace the feedback's photos, and onResume then reloads
					// damageReportPhotos from there; a parse error is only logged and the old
					// photos stay.
					if (mListener != null && mListener.getFeedback() != null)
					{
						mListener.getFeedback().setDamageReportPhotos(
								LoganSquare.parse(vehiclePhotosString, DamageReportPhotos.class));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@TargetApi(23)
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	public void onAttachToContext(Context context)
	{
		// A host that does not implement the interface leaves mListener null, which turns off
		// feedback loading and the declare action.
		if (context instanceof OnDamageReportsFragmentsInteractionListener)
		{
			mListener = (OnDamageReportsFragmentsInteractionListener) context;
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			// The camera button goes through the safety warning first; closing that dialog opens
			// the camera at side 0.
			case R.id.btn_camera:
				VehicleSidesSafetyWarningFragment vehicleSidesSafetyWarningFragment = new VehicleSidesSafetyWarningFragment();
				vehicleSidesSafetyWarningFragment.setListener(() -> openVehicleSidesCameraScreen(0));
				// requireNonNull makes a missing fragment manager fail here with a
				// NullPointerException.
				vehicleSidesSafetyWarningFragment.show(Objects.requireNonNull(getFragmentManager()), "");
				trackVehiclePhotosWarningScreen();
				break;
			// This case can only arrive after onResume has set the click listener, which it does
			// only when photos exist.
			case R.id.btn_declare_damage:
				if (mListener != null)
				{
					mListener.onOpenDamageHistoryAction();
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		if (getArguments() != null)
		{
			isCommercial = getArguments().getBoolean(ARG_IS_COMMERCIAL, false);
		}
		View rootView = inflater.inflate(R.layout.fragment_vehicle_sides_photos, container, false);
		rootView.findViewById(R.id.btn_camera).setOnClickListener(this);
		if (isCommercial)
		{
			TextView tvVehiclePhotosExplanation = rootView.findViewById(R.id.tv_vehicle_photos_explanation);
			tvVehiclePhotosExplanation.setText(R.string.vehicle_photos_explanation_utility);
			// Update icons
			ImageView ivFrontLeft = rootView.findViewById(R.id.iv_vehicle_side_front_left_icon);
			ivFrontLeft.setImageResource(R.drawable.ic_car_front_left_utility);
			ImageView ivFrontRight = rootView.findViewById(R.id.iv_vehicle_side_front_right_icon);
			ivFrontRight.setImageResource(R.drawable.ic_car_front_right_utility);
			ImageView ivBackRight = rootView.findViewById(R.id.iv_vehicle_side_back_right_icon);
			ivBackRight.setImageResource(R.drawable.ic_car_rear_right_utility);
			ImageView ivBackLeft = rootView.findViewById(R.id.iv_vehicle_side_back_left_icon);
			ivBackLeft.setImageResource(R.drawable.ic_car_rear_left_utility);
			// Show trunk
			rootView.findViewById(R.id.layout_side_trunk).setVisibility(View.VISIBLE);
		}
		// These views are kept in fields because onResume fills and toggles them, so onResume
		// depends on onCreateView having run.
		viewTakenPhotos = rootView.findViewById(R.id.view_taken_photos);
		recyclerPhotos = rootView.findViewById(R.id.recycler_photos);
		btnDeclare = rootView.findViewById(R.id.btn_declare_damage);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		recyclerPhotos.setLayoutManager(linearLayoutManager);
		return rootView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropping the host reference means the fragment no longer points at the activity; later
		// null checks cover the gap.
		mListener = null;
	}

	@Override
	public void onResume()
	{
		// Reloading on each resume is how photos saved in onActivityResult reach the list.
		if (mListener != null && mListener.getFeedback() != null)
		{
			damageReportPhotos = mListener.getFeedback().getDamageReportPhotos();
		}
		if (damageReportPhotos == null)
		{
			damageReportPhotos = new DamageReportPhotos();
		}
		// The adapter is rebuilt on every resume from the current state; with no photos the
		// taken-photos section is hidden.
		if (damageReportPhotos.hasPhotos())
		{
			VehiclePhotosAdapter vehiclePhotosAdapter = new VehiclePhotosAdapter(damageReportPhotos, isCommercial, this);
			recyclerPhotos.setAdapter(vehiclePhotosAdapter);
			viewTakenPhotos.setVisibility(View.VISIBLE);
			btnDeclare.setOnClickListener(this);
			// hasAllPhotos receives isCommercial, so the required sides can differ by vehicle
			// type; a disabled button is dimmed to half alpha.
			if (damageReportPhotos.hasAllPhotos(isCommercial))
			{
				btnDeclare.setEnabled(true);
				btnDeclare.setAlpha(1f);
			}
			else
			{
				btnDeclare.setEnabled(false);
				btnDeclare.setAlpha(0.5f);
			}
		}
		else
		{
			viewTakenPhotos.setVisibility(View.GONE);
		}
		super.onResume();
	}

	/**
	 * Callback from the photo list adapter with a row's side; this route skips the safety warning.
	 */
	@Override
	public void onTakePhotoClicked(int side)
	{
		openVehicleSidesCameraScreen(side);
	}
}
