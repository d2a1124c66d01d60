/*
 * Fills the about screen: inflates its layout, sets the host activity's title and puts three
 * string resources into three text views before returning the view.
 */
package trailer.obmenix.android.fragments.infoRightDrawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import trailer.obmenix.android.MainActivity;
import trailer.obmenix.android.R;

public class AboutObmeNix extends Fragment
{
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// The view is inflated without attaching to the container because the fragment manager
		// adds the returned view itself; the cast below assumes the host activity is MainActivity.
		view = inflater.inflate(R.layout.about_trailer_addict, container, false);
		((MainActivity)getActivity()).setTitle(getResources().getString(R.string.item_about_obmenix));

		((TextView) view.findViewById(R.id.about_info_1)).setText(getResources().getString(R.string.about_app_1));
		((TextView) view.findViewById(R.id.about_info_2)).setText(getResources().getString(R.string.about_app_2));
		((TextView) view.findViewById(R.id.about_info_3)).setText(getResources().getString(R.string.about_app_3));

		return view;
	}
}
