/*
 * Builds one list row from an inflated layout with three parts: a left gutter holding a checkbox
 * or image, a grid of text labels, and a right gutter holding an action button or image. The
 * constructor inflates the layout first and binds it afterwards, because binding uses the child
 * views found during inflation. Labels are sorted by line number and grouped into horizontal
 * strips, one grid row per line, where each label's percentage becomes its width weight. The row's
 * index, set by the adapter, is what the checkbox touch listener writes into the GridItem's
 * selection before asking the list view to recollect values and redraw.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import app.chart.GridItem;
import app.controls.FCListView;
import session.ClientSession;
import session.Field2;
import util.StringUtils;

/**
 * The view for an item in a FCListView.
 * 
 */
public class ListRowView extends RelativeLayout {
	private Context context;
	private CheckBox selectCheckBox;
	private Button actionButton = null;
	private ImageView leftGutterImage;
	private ImageView rightGutterImage;
	private GridLayout dataGrid;
	private IndexedBitmap rightDataSource;
	private IndexedBitmap leftDataSource;
	private boolean isMultiSelect = false;
	private int rowMode = 0;
	private LinearLayout leftGutter;
	private LinearLayout rightGutter;
	/**
	 * Shared with the caller; bindRow sorts this vector in place, and addRowsToGrid attaches its
	 * labels to this row's layouts.
	 */
	public Vector<GridLabelView> labels;
	/**
	 * Position assigned by the adapter through setIndex; it is -1 until then and is copied into
	 * the GridItem on checkbox touches.
	 */
	private int index = -1;
	private RowTouchListener touchListener = null;
	private View rowView = null;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param leftDataSource
	 *            The image for the left gutter.
	 * @param rightDataSource
	 *            The image for the right gutter.
	 * @param allGridLabels
	 *            The data for managing columns.
	 */
	public ListRowView(Context context, IndexedBitmap leftDataSource,IndexedBitmap rightDataSource,
			Vector<GridLabelView> allGridLabels, FCListView listview,
			GridItem gridItem) {
		super(context);
		this.context = context;
		this.leftDataSource = leftDataSource;
		this.rightDataSource = rightDataSource;
		this.labels = allGridLabels;
		isMultiSelect = gridItem.multiSelect;
		rowMode = gridItem.rowMode;
		touchListener = new RowTouchListener(gridItem);
		setFocusable(false);
		setFocusableInTouchMode(false);

		// set well organized layout for the row

		inflateRowLayout();
		// Must follow inflateRowLayout, which assigns the child views used here.
		bindRow(listview, gridItem);

	}

	/**
	 * Sums the pixel text size of labels in column 0, one per line, to size the gutter images:
	 * three lines at 30 px give 90. It also records each label's text size as its labelHeight.
	 */
	private int computeHeight() {
		int height = 0;
		for (int i = 0; i < labels.size(); i++) {
			GridLabelView gridLabel = labels.elementAt(i);
			int cellLine = gridLabel.getColNumber();
			if (cellLine == 0) {
				height = height + (int) gridLabel.getTextSize();
			}
			gridLabel.setHeight((int) gridLabel.getTextSize());
		}

		return height;
	}

	/**
	 * Returns the two gradient colours for the action button. Below brightness 0.6 the first is
	 * brightened by 1.5, and the second is 0.6 of the original brightness whenever that is above
	 * 0. For brightness 0.4 this gives 0.6 and 0.24; for 0.8 it gives 0.8 and 0.48; black stays
	 * black in both.
	 */
	private int[] buildActionColors(int col) {
		final float[] hsv = new float[3];
		float[] hsv_copy;

		Color.colorToHSV(col, hsv);
		// hsv_copy refers to the same array, so the second shade overwrites the brightness used
		// for the first; the first colour is converted before that happens.
		hsv_copy = hsv;
		// both shades are derived from the original brightness
		float value = hsv_copy[2];
		if (value < ((float) 0.6)) {
			hsv_copy[2] = (float) (1.5 * value);
		}

		int pressedColor = Color.HSVToColor(hsv_copy);

		if ((value > 0) && (value <= ((float) 1.0))) {
			hsv_copy[2] = (float) (0.6 * value);
		}
		return new int[] { pressedColor, Color.HSVToColor(hsv_copy) };
	}

	/**
	 * Queues the GridItem's ActUpon event if it has one; failures are logged and flagged on the
	 * session rather than thrown.
	 */
	private void fireActionUpon(GridItem gridItem) {
		ClientSession conTrol = AppMain.controller;
		try {
			Field2 actUponEvent = gridItem.findItem("ActUpon");
			if (actUponEvent != null) {
				AppMain.controller.queueFormEvent(actUponEvent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			conTrol.logError(ex.toString());
			conTrol.logError("DSIListViewActionButton Problem processing FormControl_ActtUpon event.");
			conTrol.hasError = true;
		}
	}

	/**
	 * Each line becomes a horizontal LinearLayout with weight sum 1, placed at the grid row equal
	 * to its line number, so the HashMap's unordered keys don't change the vertical order.
	 */
	private void addRowsToGrid(GridLayout grid) {
		if (rightDataSource != null)
			rightDataSource.reset();
		if (leftDataSource != null)
			leftDataSource.reset();
		Map labelSetsByRowNumber = getLabelsSortedByRows();
		if (labelSetsByRowNumber != null && labelSetsByRowNumber.size() > 0) {
			Set keys = labelSetsByRowNumber.keySet();
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				// Keys are the boxed line numbers produced by getLabelsSortedByRows.
				int rownum = (int) iterator.next();
				LinearLayout ll = new LinearLayout(context);
				GridLayout.LayoutParams rowParam = new GridLayout.LayoutParams(
						GridLayout.spec(rownum), GridLayout.spec(0));
				rowParam.height = LayoutParams.WRAP_CONTENT;
				rowParam.width = LayoutParams.MATCH_PARENT;
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setWeightSum(1);
				Vector<GridLabelView> labelsInRow = (Vector<GridLabelView>) labelSetsByRowNumber
						.get(rownum);
				for (Iterator<GridLabelView> iterator2 = labelsInRow.iterator(); iterator2
						.hasNext();) {
					GridLabelView linearLabel = iterator2.next();
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							0, LayoutParams.WRAP_CONTENT);
					// Labels get zero width and a weight of percentage/100, so labels at 30 and 70
					// split the strip 30:70.
					param.weight = linearLabel.getPercentage() / 100f;
					linearLabel.labelHeight = (int) linearLabel.getTextSize();
					// Cells are forced onto one line, so long text is clipped or ellipsized rather
					// than wrapped.
					linearLabel.setSingleLine(true);
					ll.addView(linearLabel, param);
				}
				grid.addView(ll, rowParam);

			}

		}
	}

	/**
	 * Groups labels by line number, keeping each line's labels in the order of the labels vector.
	 * It returns null when there are no labels, which addRowsToGrid treats as nothing to add.
	 */
	private Map getLabelsSortedByRows() {

		if (labels != null && labels.size() > 0) {
			Map labelsSortedByRows = new HashMap();
			for (Iterator iterator = labels.iterator(); iterator.hasNext();) {
				GridLabelView gridLabel = (GridLabelView) iterator.next();
				int rownum = gridLabel.getLineNumber();
				Vector rowLabels = (Vector<GridLabelView>) labelsSortedByRows
						.get(rownum);
				if (rowLabels == null) {
					rowLabels = new Vector<GridLabelView>();
				}
				rowLabels.add(gridLabel);
				labelsSortedByRows.put(rownum, rowLabels);

			}
			return labelsSortedByRows;
		}
		return null;
	}

	private void inflateRowLayout() {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, then added to this row with match-parent width and wrap-content
		// height.
		rowView = inflater.inflate(R.layout.listview_row_layout, null);
		selectCheckBox = (CheckBox) rowView.findViewById(R.id.listview_leftgutter_checkbox);
		leftGutterImage = (ImageView) rowView.findViewById(R.id.listview_leftgutter_image);
		dataGrid = (GridLayout) rowView.findViewById(R.id.listview_datagrid);
		actionButton = (Button) rowView.findViewById(R.id.listview_rightgutter_button);
		rightGutterImage = (ImageView) rowView.findViewById(R.id.listview_rightgutter_image);
		leftGutter = (LinearLayout) rowView.findViewById(R.id.listview_leftgutter);
		rightGutter = (LinearLayout) rowView.findViewById(R.id.listview_rightgutter);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.addView(rowView, lp);
	}

	/**
	 * Executes the sub methods setting up the various ListRowView controlled
	 * elements(the action button,the right and left data sources,and the labels
	 * themselves).
	 * 
	 * @param listview
	 * @param gridItem
	 */
	private void bindRow(FCListView listview, GridItem gridItem) {
		// Determine which button to display,and configure it.
		if (isMultiSelect) {
			// The touch listener replaces the checkbox's own toggling.
			selectCheckBox.setVisibility(View.VISIBLE);
			selectCheckBox.setOnTouchListener(touchListener);
		} else {
			// set Action Button View
			if (gridItem.actionButtonEnabled) {

				// In single-select mode the button is configured only when the GridItem enables
				// it; otherwise its visibility stays as the layout defines it.
				setupActionButton(listview, gridItem);
			}

		}
		// configure the left data source.
		if (leftDataSource == null) {
			leftGutterImage.setVisibility(View.GONE);
		} else {
			leftGutterImage.setImageBitmap(leftDataSource.getBitmap());
			leftGutterImage.setScaleType(leftDataSource.getScaleType());
			// Gutter width comes from the list view, and height comes from the summed label text
			// sizes.
			leftGutterImage.getLayoutParams().width = listview.leftGutterWidth;
			int newHeight = computeHeight();
			leftGutterImage.getLayoutParams().height = newHeight;
		}

		//Labels are sorted by line.
		if (labels != null) {
			// Collections.sort is stable, so labels on the same line keep their relative order,
			// which becomes their left-to-right order.
			Collections.sort(labels, new Comparator<GridLabelView>() {
				public int compare(GridLabelView o1, GridLabelView o2) {
					int line1 = o1.getLineNumber();
					int line2 = o2.getLineNumber();
					return line1 - line2;
				}

			});

		}

		addRowsToGrid(dataGrid);
		// set right data source.
		if (rightDataSource == null || isMultiSelect) {
			rightGutterImage.setVisibility(View.GONE);
		} else {
			rightGutterImage.setImageBitmap(rightDataSource.getBitmap());
			rightGutterImage.setScaleType(rightDataSource.getScaleType());
			rightGutterImage.getLayoutParams().width = listview.rightGutterWidth;
			rightGutterImage.getLayoutParams().height = computeHeight();
		}
	}

	/**
	 * Determines state and other attributes for an action button.
	 * 
	 * @param listview
	 *            Contains attributes relevant to the action button.
	 * @param gridItem
	 *            Contains attributes relevant to the action button.
	 */
	private void setupActionButton(FCListView listview, final GridItem gridItem) {
		// A missing caption is replaced on the shared FCListView, so later rows also see "Action".
		if (StringUtils.isEmpty(listview.actionText))
			listview.actionText = "Action";

		actionButton.setText(listview.actionText);
		actionButton.setTextColor(gridItem.actionButtonTextColor);
		// allows for the roundness.
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		gd.setColors(buildActionColors(gridItem.actionButtonColor));
		// Rounded 9 px corners and a 3 px black border frame the gradient between the two shades
		// from buildActionColors.
		gd.setCornerRadius(9f);
		gd.setStroke(3, Color.BLACK);
		// Builds a actionButton that contains the ability to receive user
		// clicks.
		actionButton.setBackground(gd);
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Enablement is re-checked at click time, and the button hides itself before the
				// event is queued.
				if (gridItem.actionButtonEnabled) {
					hideActionButton();
					fireActionUpon(gridItem);
				}
			}
		});

	}

	public void hideActionButton() {
		// When the button is hidden, the right gutter image takes its place; an already hidden
		// button leaves both views as they are.
		if (actionButton.getVisibility() == View.VISIBLE) {
			actionButton.setVisibility(View.GONE);
			rightGutterImage.setVisibility(View.VISIBLE);
		}
	}

	public int getIndex() {
		return index;
	}
	
	/**
	 * Restores each label's colour recorded by applyFormat, undoing setForegroundColor.
	 */
	public void resetLabelColors(){
		for(GridLabelView label: labels){		
			 label.setTextColor(label.textColor)			;
		}
	}
	@Override
	public boolean isSelected(){
		// Selection state is the checkbox's checked state, which the click handler reads in
		// multi-select mode.
		return selectCheckBox.isChecked();
	}

	/**
	 * Swaps visibility between the action button and the right gutter image.
	 */
	public void toggleActionButton() {
		if (actionButton.getVisibility() == View.VISIBLE) {
			actionButton.setVisibility(View.GONE);
			rightGutterImage.setVisibility(View.VISIBLE);
		} else {
			actionButton.setVisibility(View.VISIBLE);
			rightGutterImage.setVisibility(View.GONE);
		}
	}

	public void setActionButtonBackgroundColor(int color) {
		Drawable bkg = actionButton.getBackground();
		// Changes colours only when the background is the GradientDrawable set by
		// setupActionButton; otherwise nothing happens.
		if (bkg instanceof GradientDrawable) {
			GradientDrawable dr = (GradientDrawable) bkg;
			dr.setColors(buildActionColors(color));
		}
	}

	public void setActionButtonForegroundColor(int color) {
		actionButton.setTextColor(color);
	}

	public void setActionButtonText(String text) {
		actionButton.setText(text);
	}

	public void setForegroundColor(int color){
		 for(GridLabelView label: labels){
			 label.setTextColor(color); 
		 }

	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setRowSelectionIndicator(boolean val) {
		selectCheckBox.setChecked(val);
	}

	/**
	 * OnTouchListener for events within the row.
	 * 
	 */
	class RowTouchListener implements OnTouchListener {
		GridItem gridItem;

		RowTouchListener(GridItem gridItem) {
			this.gridItem = gridItem;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the down event flips the checkbox. Returning true consumes every event, so the
			// checkbox's own click toggling never runs and can't flip it a second time.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				CheckBox checkBox = (CheckBox) v;
				if (checkBox.isChecked()) {
					checkBox.setChecked(false);
					// Both branches record this row's index as the GridItem's selection and
					// recollect the selected values after the flip.
					gridItem.selectedIndex = index;
					gridItem.view.getSelectedValues();

				} else {
					checkBox.setChecked(true);
					gridItem.selectedIndex = index;
					gridItem.view.getSelectedValues();

				}
				gridItem.view.notifyDataSetChanged();
			}
			return true;
		}

	}
}
