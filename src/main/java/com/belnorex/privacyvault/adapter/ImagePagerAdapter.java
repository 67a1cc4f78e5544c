/*
 * Pages through image files in a ViewPager, one zoomable SubsamplingScaleImageView per file. A
 * page is inflated and added to the container when the pager asks for it and removed when it is
 * destroyed; the inflated view itself serves as the page's key object.
 */
package com.belnorex.privacyvault.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.belnorex.privacyvault.R;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter
{
    private Activity						activity;
    private ArrayList<File> 				files;
    private LayoutInflater					inflater;

    public ImagePagerAdapter(Activity activity, ArrayList<File> files)
    {
        this.activity          	= activity;
        this.files          	= files;
    }

    /**
     * The cast requires the root of the page layout to be a RelativeLayout, since instantiateItem
     * returns that root as the key.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    @Override
    public int getCount()
    {
        return files.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        inflater = (LayoutInflater) activity
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so the view can be added to the pager explicitly and returned
        // as the key.
        View page = inflater.inflate(R.layout.c_image_view_item, container,
                false);

        SubsamplingScaleImageView imgDisplay = (SubsamplingScaleImageView) page.findViewById(R.id.imgDisplay);

        imgDisplay.setImage(ImageSource.uri(files.get(position).getAbsolutePath()));

        ((ViewPager) container).addView(page);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == (RelativeLayout) object;
    }
}
