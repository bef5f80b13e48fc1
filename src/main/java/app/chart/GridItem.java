/*
 * Models a grid or list control whose state the adapter, row views and presenter read and write.
 * That state covers sizes, selection, sort state, headers, group labels, swipe and pull-down
 * state, and colors kept both as ints and as text. The constructor runs the ChartItem setup for
 * the owner. It then builds three separate TextStyle objects from the same typeface cache and
 * default font percentage: one for cells, one for column headers and one for group headers. Every
 * other field keeps its initial value until other code sets it.
 */
package app.chart;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import app.flow.BaseControl;
import app.image.ImageResolver;
import com.brinetia.mobileclient.ui.TextStyle;
import com.brinetia.mobileclient.ui.view.ListRowAdapter;

public class GridItem extends ChartItem {
    LinearLayout layout = null;
    public int columnCount;
    public int rowCount;
    public int headerColumns;
    public int headerRows;

    public List<View> children = new ArrayList<>();
    public ListRowAdapter<View> view;
    public int firstRow = 0;
    /**
     * Selection indexes start at -1, below any valid row or column index.
     */
    public int selectedRow = -1;
    public int selectedColumn = -1;
    public String caption = null;
    public boolean sortable = false;
    public boolean resizable = false;
    public boolean editable = false;
    public boolean showGrid = true;
    public boolean showHeaders = true;
    public boolean striped = false;
    public boolean multiSelect = false;
    public boolean readOnly = false;
    public int cellSpacing = 0;
    public String fontFamilyName = "";
    public String fontStyleName = "";
    public String alignmentName = "";
    public int rowHeight = 0;
    public int headerHeight = 0;
    /**
     * Colors are packed ARGB ints with full alpha.
     */
    public int gridColor = 0xFFFFFFFF;
    public int highlightColor = 0xFFFF0000;
    public int borderStyle = 0;
    public int padding = 0;
    public String headerText = "";
    public int sortColumn = 0;
    public String sortOrder = "";
    public int sortDirection = 0;
    public Vector<String> columnNames = new Vector<>();
    /**
     * The TreeSet keeps selected row indexes sorted and free of duplicates, so selecting a row
     * twice stores it once.
     */
    public TreeSet<Integer> selectedRows = new TreeSet<>();

    public boolean autoSize = false;
    public String columnFormat = "";
    public String rowFormat = "";
    public TextStyle textStyle;

    public GridItem(BaseControl owner, int index, ImageResolver<Typeface> typefaceCache, float defaultFontPercentage) {
        super(owner, index);
        // Each font gets its own TextStyle instance, so changing the header font object leaves
        // cell and group text styles untouched.
        textStyle = new TextStyle(typefaceCache, defaultFontPercentage);
        headerFont = new TextStyle(typefaceCache, defaultFontPercentage);
        groupHeaderFont = new TextStyle(typefaceCache, defaultFontPercentage);
    }

    // List state the adapter, row views and presenter share.
    public String controlName = "";
    public String value = "";
    public String selectedValue = "";
    /**
     * Index and position fields start at -1, while counts, modes and widths start at 0.
     */
    public int selectedIndex = -1;
    public int selectedPosition = -1;
    public int headerCount = 0;
    /**
     * Sorted, duplicate-free header row indexes. headerCount is a separate counter that no code
     * here derives from this set, so the two must be kept in step by whoever writes them.
     */
    public TreeSet<Integer> headerIndexes = new TreeSet<>();
    public Vector<String> groupLabels = new Vector<>();
    public boolean selectable = false;
    public boolean hasSelectedAttr = false;
    public boolean hasActUponAttr = false;
    public boolean hasPullDownAttr = false;
    public boolean showRowBorders = false;
    public boolean hasBorder = false;
    public boolean rowDividers = false;
    public boolean rowColorsEnabled = false;
    public boolean swipeDisabled = false;
    public int rowMode = 0;
    public int cornerRadius = 0;
    public int layoutWidth = 0;
    public int swipedPosition = -1;
    public int rowsBeforeSwiped = 0;
    public int actionPosition = -1;
    public String actionText = "";
    public String pullDownText = "";
    public String releaseText = "";
    /**
     * Int colors without an initializer are 0 until set, while their ...Text counterparts start as
     * empty strings.
     */
    public int actionBackgroundColor;
    public int actionForegroundColor;
    public boolean actionButtonEnabled = false;
    public int actionButtonColor;
    public int actionButtonTextColor;
    public TextStyle headerFont;
    public int headerJustification = 0;
    public int headerBackgroundColor;
    public int headerForegroundColor;
    public String headerBackgroundColorText = "";
    public String headerForegroundColorText = "";
    public TextStyle groupHeaderFont;
    public int groupHeaderJustification = 0;
    public String groupHeaderForeground = "";
    public String groupHeaderBackground = "";
    public int rowColorPrimary;
    public int rowColorSecondary;
    public int selectedRowBackgroundColor;
    public int selectedRowForegroundColor;
    public String selectedRowBackgroundColorText = "";
    public String selectedRowForegroundColorText = "";
    public int multiSelectedRowBackgroundColor;
}
