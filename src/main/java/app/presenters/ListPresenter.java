/*
 * Binds an FCListView model to the DSIListView found inside a RelativeLayout. A single GridItem
 * holds the list's state and is the tag of both the container and the list view. It also owns the
 * ListRowAdapter that draws rows, borders and themes, so most property setters hand the change to
 * that adapter and then notify it. loadList rebuilds the rows from the model's data source into
 * group header labels and row views with gutter images and arranged cells, and restores the
 * selection by value. refreshControl saves the current selected value before calling loadList.
 */
package app.presenters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.DSIListView;
import com.brinetia.mobileclient.ui.view.GridLabelView;
import com.brinetia.mobileclient.ui.view.IndexedBitmap;
import com.brinetia.mobileclient.ui.view.ItemClickHandler;
import com.brinetia.mobileclient.ui.view.ListRowAdapter;
import com.brinetia.mobileclient.ui.view.ListRowView;
import com.brinetia.mobileclient.ui.view.PullDownHandler;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import app.chart.GridItem;
import app.controls.FCLineLabel;
import app.controls.FCListView;
import app.flow.AlignmentNames;
import app.flow.BaseControl;
import app.flow.FormulaField;
import app.image.ImageSource;
import app.listdata.DataRow;
import app.listdata.ListData;
import util.ServiceRegistry;
import util.StringUtils;
import flow.UserAction;
import session.ClientSession;

public class ListPresenter extends Presenter {

	private final RelativeLayout container;
	private final DSIListView listView;
	private final FCListView model;
	private final GridItem state;

	public ListPresenter(FCListView listModel, RelativeLayout layout, ControlContext viewContext, ItemClickHandler clickHandler, PullDownHandler refreshHandler, int stamp) {
		super(viewContext);
		this.container = layout;
		// The layout must contain a view with id R.id.list. getView returns the container, not
		// this list.
		this.listView = (DSIListView)layout.findViewById(R.id.list);
		this.model = listModel;
		this.state = new GridItem(listModel, stamp, viewContext.getTypefaceProvider(), 10);
		state.selectable = true;
		state.showRowBorders = true;
		state.multiSelect = false;
		state.selectedValue = UserAction.unquote(listModel.selectedValue);
		state.controlName = listModel.id;

		// Each flag records whether the model registered that attribute. hasPullDownAttr later
		// decides whether pull-to-refresh is enabled and wired to refreshHandler.
		if (state.addAttribute("Selected", listModel)) {
			state.hasSelectedAttr = true;
		}

		if (state.addAttribute("ActUpon", listModel)) {
			state.hasActUponAttr = true;
		}

		if (state.addAttribute("PullDown", listModel)) {
			state.hasPullDownAttr = true;
		}

		listView.setTag(state);
		container.setTag(state);
		setVisible(state.isVisible(viewContext.getFormModel().isDesignMode()));
		setEnabled(state.isEnabled(viewContext.getFormModel().isDesignMode()));
		state.cornerRadius = listModel.topLeftRadius;
		state.rowDividers = listModel.rowDividers;
		if (state.rowDividers) {
			listView.setDividerHeight(2);
		}
		state.view = new ListRowAdapter<View>(AppMain.appContext, state);    // tricky: state wraps the ListRowAdapter
		state.view.applyTheme(listModel, state);
		// The adapter must already exist here, since setBordersThickness and setBorders both act
		// through state.view.
		this.setBordersThickness(listModel.borderThickness);
		this.setBorders(listModel.borders);

		listView.setPullToRefreshEnabled(state.hasPullDownAttr);
		listView.setAdapter(state.view);
		listView.setOnItemClickListener(clickHandler);
		if (state.hasPullDownAttr) {
			listView.setTextPullToRefresh(state.pullDownText);
			listView.setTextReleaseToRefresh(state.releaseText);
			listView.setOnRefreshListener(refreshHandler);
		}

		this.applyStringFormula("BordersColor");
		// groupHeaderJustification indexes AlignmentNames.alignments, so it must lie within that
		// array. The resulting name goes through setPropertyAsString to the adapter.
		this.setPropertyAsString("GroupHeaderTextJustification", AlignmentNames.alignments[listModel.groupHeaderJustification]);
		this.applyNumberFormula("Alpha");
	}

	/**
	 * The row must be a valid index for both the adapter's rows and its values; otherwise "" is
	 * returned, as happens after a load that matched nothing and left selectedRow at -1. Without a
	 * data source, the value comes from the Vector stored under state.id in the session's
	 * controlIds. With one, it comes from the adapter.
	 */
	private String getSelectedValue() {
		GridItem gridItem = this.state;
		int row = gridItem.selectedRow;
		ListRowAdapter<View> adapter = gridItem.view;
		if (row >= 0 && row < adapter.getCount() && row < adapter.getValueCount()) {
			if(StringUtils.isEmpty(this.model.dataSource)) {
				Vector dataGrid = (Vector) this.control.getControlSession().controlIds.get(this.state.id);
				return (String) dataGrid.elementAt(row);
			}
			else {
				return adapter.getValue(row);
			}
		}
		return "";
	}

	/**
	 * An empty actionText is replaced with "Action" on the model itself, so later calls see it.
	 * Both colors are unquoted and then parsed, with -1 and -65536 passed as parseColor's second
	 * argument.
	 */
	private void applyColors(GridItem gridItem, FCListView view) {
		if (StringUtils.isEmpty(view.actionText)) {
			view.actionText = "Action";
		}

		gridItem.actionText = UserAction.unquote(view.actionText);
		gridItem.actionForegroundColor = ColorUtils.parseColor(UserAction.unquote(view.actionForegroundColor), -1);
		gridItem.actionBackgroundColor = ColorUtils.parseColor(UserAction.unquote(view.actionBackgroundColor), -65536);
	}

	/**
	 * Uses the row's own image name when present. Otherwise it uses the protocol mapping keyed by
	 * element id, a dot and the property, for example "list1.LeftGutterDefaultImage", and that key
	 * must exist. The redx drawable is passed as the default image, and this.control must be an
	 * Activity to supply its resources.
	 */
	private Bitmap loadGutterImage(String defaultIconImage, String formKey, String elementKey) {
		String fileName;
		if (!StringUtils.isEmpty(defaultIconImage)) {
			fileName = defaultIconImage;
		}
		else {
			// Fall back to the default image configured for this control and property.
			fileName = AppMain.controller.appState.protocolMappings.get(elementKey + "." + formKey).text;
		}
		return this.control.getControlStyle().resolveOrDefault(UserAction.unquote(fileName), new ImageSource(R.drawable.redx, ((Activity)this.control).getResources()));
	}

	/**
	 * Resets the selection and header indexes and clears children and group labels. Rows are
	 * regenerated only when a data source is set. The loader is hidden on every exit. A null
	 * ListData or any exception returns false; an exception is also logged and sets
	 * session.loadFailed.
	 */
	private boolean loadList(FCListView listModel, RelativeLayout layout) {
		boolean loaded = true;
		ServiceRegistry.applicationLoader.show();
		ClientSession session = AppMain.controller;
		try {
			GridItem gridItem = (GridItem)layout.getTag();

			gridItem.multiSelect = listModel.multiSelect;
			gridItem.selectedRow = -1;
			gridItem.selectedPosition = -1;
			gridItem.headerIndexes = new TreeSet<Integer>();

			int selectedIndex = -1;

			gridItem.children.clear();
			gridItem.groupLabels.clear();

			ListView listV = (ListView)layout.findViewById(R.id.list);

			if (!StringUtils.isEmpty(listModel.dataSource)) {
				List<BaseControl> lineLabels = listModel.getLabels();
				ArrayList<FormulaField> formulaFields = new ArrayList<FormulaField>();
				for (BaseControl label : lineLabels) {
					FCLineLabel lineLabel = (FCLineLabel)label;
					FormulaField formulaField = new FormulaField();
					formulaField.currentValue = lineLabel.textFormula;
					formulaFields.add(formulaField);
				}

				// Each line label's text formula becomes one FormulaField, so cell i of a row
				// corresponds to label i.
				ListData listData = ListData.createGroupedFromDataSource(listModel.dataSource, listModel.statusCharacterFormula.ref, listModel.filterFormula.ref, listModel.valueFormula.ref, formulaFields, listModel.groupingValueFormula.ref, listModel.leftGutterConditions, listModel.rightGutterConditions);
				if (listData == null) {
					ServiceRegistry.applicationLoader.hideProgress();
					return false;
				}

				int rowCtr = 0;
				for (int group = 0; group < listData.getGroupCount(); ++group) {
					String currentHeader = listData.getGroupKey(group);
					// A group with an empty key still gets a "" entry in groupLabels, keeping
					// group indexes aligned, but it gets no header view.
					if (StringUtils.isEmpty(currentHeader)) {
						gridItem.groupLabels.addElement("");
					}
					else {
						gridItem.groupLabels.addElement(currentHeader);

						GridLabelView headerLabel = new GridLabelView(AppMain.appContext);
						headerLabel.applyStyle(listModel, headerLabel, gridItem.view.settings);
						headerLabel.setText(currentHeader);
						headerLabel.setHeight((int)headerLabel.getTextSize() + 6);

						gridItem.children.add(headerLabel);
						// Records the header's position in children, a list that mixes header
						// views and row views.
						gridItem.headerIndexes.add(gridItem.children.size() - 1);
						gridItem.view.notifyDataSetChanged();
					}

					int itemCount = listData.getItemCount(group);
					for (int rowNumber = 0; rowNumber < itemCount; ++rowNumber) {

						DataRow dataRow = listData.getItem(rowNumber, group);
						if (dataRow != null) {
							// rowCtr counts data rows across all groups, while children also holds
							// headers, so the two indexes differ. Example: header A at 0, rows at
							// 1 and 2, header B at 3. A match on B's first row gives selectedRow 2
							// and selectedPosition 4, the slot its row view is about to take. Only
							// the first matching row is selected.
							gridItem.view.insertValue(rowCtr, dataRow.getValue());

							if (dataRow.getValue().equals(gridItem.selectedValue)) {
								if (selectedIndex == -1) {
									gridItem.selectedRow = rowCtr;
									gridItem.selectedPosition = gridItem.children.size();
									selectedIndex = rowCtr;
								}
							}
						}

						// Null rows get no value, no view and no rowCtr increment.
						if (dataRow == null) {
							continue;
						}
						Bitmap leftGutterImage = this.loadGutterImage(dataRow.getLeftGutter(), "LeftGutterDefaultImage", listModel.id);

						IndexedBitmap leftGutter = new IndexedBitmap(AppMain.appContext, leftGutterImage);
						leftGutter.setIndex(listModel.leftGutterWidth);

						Bitmap rightGutterImage = this.loadGutterImage(dataRow.getRightGutter(), "RightGutterDefaultImage", listModel.id);

						IndexedBitmap rightGutter = new IndexedBitmap(AppMain.appContext, rightGutterImage);
						rightGutter.setIndex(listModel.rightGutterWidth);

						Vector<GridLabelView> cells = new Vector<GridLabelView>();

						String[] cellData = dataRow.getCells();
						for (int i = 0; i < cellData.length; ++i) {
							// Cells pair with labels by position, so a row must not have more
							// cells than the model has labels.
							FCLineLabel cellLabel = (FCLineLabel)listModel.getLabels().get(i);

							GridLabelView cellView = new GridLabelView(AppMain.appContext);

							cellView.setText(cellData[i]);
							cellView.setLineNumber(cellLabel.getLine());
							cellView.setColNumber(cellLabel.getIndex());
							cellView.setPercentage(cellLabel.getPercentage());
							cellView.applyFormat(listModel, cellLabel);
							cellView.alignment = cellView.getGravity();

							cells.addElement(cellView);
						}

						this.arrangeCells(cells);
						if (gridItem.hasActUponAttr && !gridItem.multiSelect) {
							// Action text and colors are refreshed for each row, but only in
							// single-select lists that have ActUpon.
							this.applyColors(gridItem, listModel);
						}
						ListRowView rowView = new ListRowView(AppMain.appContext, leftGutter, rightGutter, cells, listModel, gridItem);
						// The index is the row's place within its group, not rowCtr.
						rowView.setIndex(rowNumber);
						gridItem.children.add(rowView);
						++rowCtr;
					}
				}
			}


			listV.setAdapter(gridItem.view);
			// selectedPosition stays -1 when no row matched.
			listV.setSelection(gridItem.selectedPosition);
			listV.setTag(gridItem);
			layout.setTag(gridItem);
			ServiceRegistry.applicationLoader.hideProgress();
		}
		catch (Exception exception) {
			exception.printStackTrace();
			session.logError(exception.getMessage());
			session.logError(String.format("Problem processing LoadListView %s.", listModel.id));
			session.loadFailed = true;
			ServiceRegistry.applicationLoader.hideProgress();
			return false;
		}
		return loaded;
	}

	// Orders the cells by line (6 at most) and then by column (2 at most).
	private void arrangeCells(Vector<GridLabelView> vector) {
		// Each cell goes into a 6 by 2 grid at index line minus one and column, so lines must be 1
		// to 6 and columns 0 or 1. A second cell at the same spot replaces the first. Example:
		// cells at (2,0), (1,1), (1,0) come back as (1,0), (1,1), (2,0).
		GridLabelView[][] cells = (GridLabelView[][]) Array.newInstance(GridLabelView.class, 6, 2);
		for (int stamp = 0; stamp < vector.size(); ++stamp) {
			GridLabelView cell = vector.elementAt(stamp);
			cells[cell.getLineNumber() - 1][cell.getColNumber()] = cell;
		}

		vector.removeAllElements();
		for (int stamp = 0; stamp < cells.length; ++stamp) {
			for (int column = 0; column < 2; ++column) {
				GridLabelView cell = cells[stamp][column];
				if (cell != null) {
					vector.addElement(cell);
				}
			}
		}
	}

	@Override
	protected void setLayoutWidth(int width) {
		super.setLayoutWidth(width);
		this.state.layoutWidth = width;
	}

	/**
	 * Notifies the adapter first, then starts the list view's refresh.
	 */
	public void refreshList() {
		this.state.view.notifyDataSetChanged();
		this.listView.beginRefresh();
	}

	@Override
	public Double getPropertyAsNumber(String propertyName) {
		if (propertyName.equals("MultiSelect")) {
			return Presenter.toDouble(this.state.multiSelect);
		}
		else if (propertyName.equals("GroupHeaderFontItalic")) {
			return Presenter.toDouble(this.state.groupHeaderFont.isItalic());
		}
		else if (propertyName.equals("GroupHeaderFontBold")) {
			return Presenter.toDouble(this.state.groupHeaderFont.isBold());
		}
		else if (propertyName.equals("GroupHeaderFontUnderline")) {
			return Presenter.toDouble(this.state.groupHeaderFont.isUnderlined());
		}
		else if (propertyName.equals("RowDividers")) {
			return Presenter.toDouble(this.state.rowDividers);
		}

		return super.getPropertyAsNumber(propertyName);
	}

	@Override
	public String getPropertyAsString(String propertyName) {
		if (propertyName.equals("SelectedValue")) {
			return this.getSelectedValue();
		}
		else if (propertyName.equals("GroupHeaderTextJustification")) {
			return AlignmentNames.alignments[this.state.groupHeaderJustification];
		}
		else if (propertyName.equals("GroupHeaderFontSize")) {
			return Float.toString(this.state.groupHeaderFont.getSize());
		}
		else if(propertyName.equals("GroupHeaderFont")) {
			return this.state.groupHeaderFont.getFontFamily();
		}
		else if (propertyName.equals("GroupHeaderForegroundColor")) {
			return this.state.groupHeaderForeground;
		}
		else if (propertyName.equals("GroupHeaderBackgroundColor")) {
			return this.state.groupHeaderBackground;
		}
		else if (propertyName.equals("SelectedRowForegroundColor") ) {
			return this.state.selectedRowForegroundColorText;
		}
		else if (propertyName.equals("SelectedRowBackgroundColor")) {
			return this.state.selectedRowBackgroundColorText;
		}
		else if (propertyName.equals("BordersColor")) {
			return this.state.format;
		}
		else {
			return super.getPropertyAsString(propertyName);
		}

	}

	@Override
	public View getView() {
		return this.container;
	}

	@Override
	protected boolean hasBorders() {
		return this.state.visible;
	}

	@Override
	protected BaseControl getControl() {
		return this.model;
	}

	@Override
	protected boolean setBordersColor(String colorText) {
		this.state.view.setStrokeColor(ColorUtils.parseColor(colorText, -1), this.model, this.container);
		this.state.format = colorText;
		return true;
	}

	@Override
	public boolean refreshControl(boolean v) {
		if (!this.state.children.isEmpty()) {
			// The selected value is read before children are cleared so that loadList can reselect
			// the same value. Without a data source, the session Vector is cleared only after that
			// read, because getSelectedValue reads from it.
			this.state.selectedValue = this.getSelectedValue();
			this.state.children.clear();
		}

		if(StringUtils.isEmpty(this.model.dataSource)) {
			this.control.getControlSession().controlIds.get(this.state.id).clear();
		}

		this.state.view.applyTheme(this.model, this.state);
		return this.loadList(this.model, this.container);
	}

	@Override
	protected boolean setBorders(boolean visible) {
		this.state.visible = visible;

		if (visible) {
			this.state.view.applyBorder(this.model, this.container);
		}
		else {
			this.state.view.clearBackground(this.container);
		}

		return true;
	}

	@Override
	public boolean setPropertyAsNumber(String propertyName, Double newValue) {
		if (propertyName.equals("MultiSelect")) {
			// MultiSelect updates the model and state and reloads the list. There is no return
			// here, so the name still goes to the adapter and, if the adapter declines it, to the
			// base presenter.
			this.model.multiSelect = (toBoolean(newValue));
			this.state.multiSelect = (toBoolean(newValue));

			this.refreshControl(false);
		}

		if (this.state.view.applyNumericProperty(this.container, this.listView, propertyName, newValue)) {
			this.state.view.notifyDataSetChanged();
			return true;
		}
		else{
			return super.setPropertyAsNumber(propertyName, newValue);
		}

	}

	@Override
	public boolean setPropertyAsString(String propertyName, String newValue) {
		// The adapter gets the first chance at every string property, and the base class handles
		// whatever it declines.
		if (this.state.view.applyStringProperty(this.model, this.listView, this.state.id, propertyName, newValue)) {
			this.state.view.notifyDataSetChanged();
			return true;
		}
		else {
			return super.setPropertyAsString(propertyName, newValue);
		}
	}

	@Override
	protected boolean setBordersThickness(int thickness) {
		this.state.view.setBorderWidth(thickness, this.model, this.container);
		this.state.precision = thickness;
		return true;
	}

	@Override
	protected void setLayoutHeight(int height) {
		super.setLayoutHeight(height);

		// The list view's own height follows the presenter's height once the list view has layout
		// params.
		if (this.listView.getLayoutParams() != null) {
			this.listView.getLayoutParams().height = height;
		}
	}
}
