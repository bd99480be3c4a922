/*
 * Shows the categories as a two-column grid and passes the tapped cell's position to the host
 * activity through FirstPageFragmentListener.
 */
package com.altator.glitter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.altator.glitter.R;
import com.altator.glitter.adapter.CategoriesRecyclerAdapter;
import com.altator.glitter.adapter.FirstPageFragmentListener;

public class CategoriesFragment extends Fragment implements CategoriesRecyclerAdapter.ItemClickListener {

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    private FirstPageFragmentListener listener;

    @Override
    public void onItemClick(View view, int position) {
        // Clicks before onAttach has set the listener are ignored.
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FirstPageFragmentListener; otherwise this cast throws
        // ClassCastException on attach.
        listener = (FirstPageFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getArguments();

        View rootView = inflater.inflate(R.layout.fragment_categories_list, container, false);
        // Binding fills recyclerView, so it has to run before the adapter and layout manager are
        // set.
        ButterKnife.bind(this, rootView);
        // Passing this fragment routes grid item clicks to onItemClick.
        CategoriesRecyclerAdapter adapter = new CategoriesRecyclerAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        return rootView;
    }
}
