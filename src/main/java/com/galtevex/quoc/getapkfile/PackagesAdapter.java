/*
 * Binds the app list MainActivity owns to a RecyclerView, keeping the List reference it is given
 * and reading it on every count and bind. Position 0 always gets the ad view type and is never
 * bound, so element 0 of the list is a placeholder that no row shows, and the count still includes
 * it. Every other position inflates item_package, fills its icon, label and package name from the
 * AppInfo at that index, and hands a tap to MainActivity.selectPackage.
 */
package com.galtevex.quoc.getapkfile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtevex.quoc.getapkfile.core.AppInfo;

import java.util.List;

/**
 * Shows the list MainActivity fills. Row 0 is the ad slot, left empty; every other row is an app,
 * and a tap on it saves the app's APK.
 */
public class PackagesAdapter extends RecyclerView.Adapter<PackagesAdapter.ViewHolder> {

    private static final int TYPE_ADS = 0;
    private static final int TYPE_APP = 1;

    private MainActivity mActivity;
    /**
     * Index 0 is never shown, so it must hold a placeholder: with two apps the list has size 3,
     * and rows 1 and 2 show the apps.
     */
    private List<AppInfo> mListPackages;

    public PackagesAdapter(MainActivity activity, List<AppInfo> listPackages) {
        mActivity = activity;
        mListPackages = listPackages;
    }

    @Override
    public int getItemViewType(int position) {
        // Chosen by position alone, whatever element 0 of the list holds.
        return position == 0 ? TYPE_ADS : TYPE_APP;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A plain View has none of the row ids, so the holder's three fields stay null; this is
        // only safe because onBindViewHolder returns at position 0.
        if (viewType == TYPE_ADS) {
            // The ads stand-in serves no ads, so the slot stays an empty row.
            return new ViewHolder(new View(mActivity));
        }
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_package, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Must match the test in getItemViewType, or binding the ad row would use the null fields.
        if (position == 0) {
            return;
        }
        final AppInfo appInfo = mListPackages.get(position);
        holder.mImgIcon.setImageDrawable(appInfo.getIcon());
        holder.mTvAppName.setText(appInfo.getAppName());
        holder.mTvPackageName.setText(appInfo.getPackageName());
        // A new listener on every bind captures this row's AppInfo, so a recycled holder never
        // opens the app it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.selectPackage(appInfo);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Includes the placeholder, so a search with no matches still leaves one row.
        return mListPackages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mImgIcon;
        TextView mTvAppName;
        TextView mTvPackageName;

        ViewHolder(View itemView) {
            super(itemView);
            mImgIcon = itemView.findViewById(R.id.img_icon);
            mTvAppName = itemView.findViewById(R.id.tv_app_name);
            mTvPackageName = itemView.findViewById(R.id.tv_package_name);
        }
    }
}
