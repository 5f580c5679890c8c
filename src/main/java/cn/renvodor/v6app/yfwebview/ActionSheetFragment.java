/*
 * Shows a bottom sheet whose root view is a RecyclerView with one row per string passed to
 * newInstance. newInstance stores the names in the arguments bundle under "menuNames", and
 * onViewCreated reads them back into a MenuAdapter. Tapping a row sends that row's text to the
 * listener from setListener, then dismisses the sheet. The listener is held only in a field and
 * cleared in onDetach, so a recreated sheet ignores taps until setListener is called again.
 */
package cn.renvodor.v6app.yfwebview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.szmeizhi.erpApp.R;

/**
 * 底部弹窗菜单
 */
public class ActionSheetFragment extends BottomSheetDialogFragment {
    private MenuItemListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_action_sheet_dialog, container, false);
    }

    @Override
    public void onDetach() {
        // Clearing the field on detach means the fragment no longer holds the listener, and later
        // taps are ignored.
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast requires fragment_action_sheet_dialog to have a RecyclerView as its root,
        // because onCreateView returns that inflated root.
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        Bundle args = getArguments();
        // Without arguments no adapter is set, and the sheet shows an empty list.
        if (args != null) {
            String[] menuNames = args.getStringArray("menuNames");
            MenuAdapter adapter = new MenuAdapter(menuNames);
            recyclerView.setAdapter(adapter);
        }
    }

    public static ActionSheetFragment newInstance(String[] menuNames) {
        ActionSheetFragment fragment = new ActionSheetFragment();
        Bundle args = new Bundle();
        args.putStringArray("menuNames", menuNames);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(MenuItemListener listener) {
        this.listener = listener;
    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {
        private final String[] menuNames;

        MenuAdapter(String[] menuNames) {
            this.menuNames = menuNames;
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            holder.menuText.setText(menuNames[position]);
        }

        @Override
        public int getItemCount() {
            return menuNames.length;
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new MenuViewHolder(layoutInflater, parent);
        }
    }

    private class MenuViewHolder extends RecyclerView.ViewHolder {
        final TextView menuText;

        MenuViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater.inflate(R.layout.fragment_action_sheet_dialog_item, parent, false));
            this.menuText = itemView.findViewById(R.id.text_menu_item);
            this.menuText.setOnClickListener((v) -> {
                // With no listener the tap does nothing and the sheet stays open; dismiss runs
                // only after the listener has been called.
                if (ActionSheetFragment.this.listener == null) return;
                // The name is read back from the TextView, so the listener receives exactly the
                // string bound at this position.
                String menuName = this.menuText.getText().toString();
                ActionSheetFragment.this.listener.onItemSelected(menuName);
                ActionSheetFragment.this.dismiss();
            });
        }
    }
}
