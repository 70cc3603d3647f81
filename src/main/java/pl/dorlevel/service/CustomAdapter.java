/*
 * Backs a grid of bitmaps for the checklist screen, each cell showing one image and a remove
 * button. Removing asks for confirmation, then drops the bitmap at that index. It also removes the
 * entry at the same index from the saved draft's documents or photos, chosen by type, saves the
 * draft and redraws ChecklistActivity. Positions in the list must match positions in the draft
 * list, setDraftManager must be called before any removal, and the context must be a
 * ChecklistActivity.
 */
package pl.dorlevel.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;

import pl.dorlevel.service.Entity.Draft;
import pl.dorlevel.service.Helper.DraftManager;

public class CustomAdapter extends BaseAdapter {
	Context context;

	LayoutInflater inflater;
	/**
	 * The constructor stores the caller's list itself, so removals here change that list as well.
	 */
	ArrayList<Bitmap> images;
	public static final int TYPE_PHOTOS = 1;
	public static final int TYPE_DOCUMENTS = 2;

	int type;

	DraftManager draftManager;

	public void setDraftManager(DraftManager draftManager) {
		this.draftManager = draftManager;
	}

	public CustomAdapter(Context applicationContext, ArrayList<Bitmap> icons) {
		this.context = applicationContext;
		this.images = icons;
		inflater = LayoutInflater.from(applicationContext);
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Cells cannot be selected; only the remove button inside each cell reacts to touches.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if (i >= 0 && i < images.size()) {
			view = inflater.inflate(R.layout.grid_cell, null);

			ImageView icon = view.findViewById(R.id.icon);
			ImageButton removeButton = view.findViewById(R.id.removeButton);
			removeButton.setTag(i);
			icon.setImageBitmap(images.get(i));

			removeButton.setOnClickListener((v) -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle(R.string.app_name);
				builder.setMessage("Czy na pewno chcesz usunąć to zdjęcie?");

				// add a button
				builder.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int i = (int) v.getTag();
						remove(i);
					}
				});

				builder.setNegativeButton("Nie", (dialog, v1) -> {
					dialog.dismiss();
				});

				// create and show the alert dialog
				AlertDialog dialog = builder.create();
				dialog.show();
			});
		}

		return view;
	}

	/**
	 * images.remove(int) removes by position, and the draft list loses the entry at the same
	 * index. Removing index 1 from three photos leaves the former third photo at index 1 in both
	 * lists.
	 */
	public void remove(int i) {
		images.remove(i);

		Draft draft = draftManager.load();

		if (getType() == TYPE_DOCUMENTS) {
			String document = draft.documents.get(i);
			if (document != null) {
				draft.documents.remove(i);
			}
		}
		else {
			String photo = draft.photos.get(i);
			if (photo != null) {
				draft.photos.remove(i);
			}
		}

		draftManager.save(draft);

		ChecklistActivity activity = (ChecklistActivity) context;
		activity.updateView();

		notifyDataSetChanged();
	}
}
