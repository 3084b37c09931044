/*
 * Subclass of the form-approval fragment that only swaps in this module's progress-indicator view
 * id and otherwise passes view creation straight to the parent.
 */
package com.quatalor.browsersdk.fragment;

import android.os.Bundle;
import android.view.View;

import com.quatalor.browsersdk.fragments.FillrFormApproveFragment;
import com.quatalor.core.R;

public class FEFillrFormApproveFragment extends FillrFormApproveFragment {

    @Override
    public int getProgressBarIndicator() {
        return R.id.layout_progress_indicator;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
