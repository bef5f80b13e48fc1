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

/**
 * The parent constructor gets only owner and index. The typeface cache and font percentage go to
 * textStyle alone.
 */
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
     * Both start at -1 before anything is selected.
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
     * ARGB colours: opaque white grid and opaque red highlight.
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
     * Kept in ascending order without duplicates, so each row index appears at most once.
     */
    public TreeSet<Integer> selectedRows = new TreeSet<>();

    public boolean autoSize = false;
    public String columnFormat = "";
    public String rowFormat = "";
    public TextStyle textStyle;

    public GridItem(BaseControl owner, int index, ImageResolver<Typeface> typefaceCache, float defaultFontPercentage) {
        super(owner, index);
        textStyle = new TextStyle(typefaceCache, defaultFontPercentage);
    }
}
