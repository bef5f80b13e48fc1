/*
 * Turns the rows of a ListData table into chart series. Rows are grouped by series name, each
 * series is ordered by a category sort key, its numeric column becomes an array of Doubles, and
 * the first series supplies the category labels. An instance is filled either from a ready table
 * with literal titles, or from formulas: evaluateTitles resolves the titles, and
 * buildFormulaSeries creates the table before running load. load runs groupBySeries,
 * checkSeriesSizes, fillValues and fillCategories in that order, and the getters return what the
 * last run produced. Missing, uneven or duplicate data ends in a ChartException with a localized
 * message.
 */
package app.listdata;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.flow.FormulaField;
import app.language.LanguageManager;
import formula.Formula;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringUtils;

public class ChartData {
    private String title;
    private String categoryTitle;
    private String valuesTitle;
    /**
     * One array per series, in series-name order, each indexed like categoryLabels, so
     * values.get(s)[c] is series s at category c.
     */
    private List<Double[]> values = null;
    private String seriesNames[] = null;
    private String categoryLabels[] = null;
    /**
     * Row source read by load; with the formula constructor it stays null until buildFormulaSeries
     * creates it, and load returns false while it is null.
     */
    private ListData table = null;
    private String sheetName ;
    /**
     * Set only by the formula constructor; the three title formulas are read by evaluateTitles and
     * the rest by buildFormulaSeries.
     */
    private Formula titleFormula,
                    categoryTitleFormula,
                    valuesTitleFormula,
                    seriesFormula,
                    categoryFormula,
                    series2Formula,
                    series3Formula,
                    typeFormula,
                    optionsFormula ;


    public ChartData(ListData source, String title, String catTitle, String valuesTitle) {
        this.table = source;
        this.title = title;
        this.categoryTitle= catTitle;
        this.valuesTitle = valuesTitle ;
    }

    /**
     * Throws when series differ in row count, comparing each key with the next in the map's sorted
     * order, so any mismatch shows up between some adjacent pair; a single series is skipped.
     * Example: with A holding three rows and B two, the pair (A, B) gives firstSize 3 > secondSize
     * 2, so B is logged as the short series and the exception is thrown.
     */
    private void checkSeriesSizes(Map<String, List<DataRow>> fcSeries) {

        if(fcSeries!=null && fcSeries.size() != 1){
            final Set<String> keys = fcSeries.keySet() ;
            Iterator<String> keysIterator = keys.iterator() ;

            String firstKey = keysIterator.next(), secondKey ;
            int firstSize,secondSize ;
            while(keysIterator.hasNext()){
                firstSize = fcSeries.get(firstKey).size() ;
                secondKey = keysIterator.next() ;
                secondSize = fcSeries.get(secondKey).size() ;
                if(firstSize>secondSize){
                    ServiceRegistry.logger.logError(1, "Entries not present for all Category Labels for Series :" + secondKey, null);
                    throw new ChartException(LanguageManager.getString(0,"ChartErrorMissingData"));
                }else if(secondSize>firstSize){
                    ServiceRegistry.logger.logError(1, "Entries not present for all Category Labels for Series :" + firstKey, null);
                    throw new ChartException(LanguageManager.getString(0,"ChartErrorMissingData"));
                }

                firstKey = secondKey ;
            }
        }
    }

    /**
     * Groups every row of group 0 by the text of column 1. The TreeMap keeps series names in
     * natural string order, which fixes the order of seriesNames and values; inside a series, rows
     * keep table order until sortByCategory reorders them.
     */
    private Map<String, List<DataRow>> groupBySeries() {
        if(table==null) return null ;
        List<DataRow> all = table.getGroup(0).getItems() ;
        Map<String, List<DataRow>> fcSeries = new TreeMap<>();
        String colvalue;

        for (DataRow dr : all) {
            colvalue = dr.getColumnText(1);

            List<DataRow> series;

            if(fcSeries.containsKey(colvalue)){
                series = fcSeries.get(colvalue);
            } else {
                series = new ArrayList<>();
            }

            series.add(dr);
            fcSeries.put(colvalue,series);
        }

        return fcSeries;
    }

    /**
     * Takes the labels from column 3 of the first series (the smallest key) after sorting it by
     * category, relying on checkSeriesSizes having made all series equal in length. It must run
     * after fillValues, because the array length comes from values.get(0).
     */
    private void fillCategories(Map<String, List<DataRow>> fcSeries) {
        if(table==null) return ;
        categoryLabels = new String[values.get(0).length];
        String[] seriesKeys = new String[fcSeries.size()] ;
        fcSeries.keySet().toArray(seriesKeys);
        // sortByCategory sorts the map's own list in place, so this reproduces the order
        // fillValues already used.
        List<DataRow> firstSeries = sortByCategory(fcSeries.get(seriesKeys[0])) ;
        for(int i=0;i<categoryLabels.length;i++){
            DataRow dr = firstSeries.get(i);
            categoryLabels[i] = dr.getColumnText(3);
        }
    }

    /**
     * Builds seriesNames and values in one pass over the sorted keys, so seriesNames[i] labels
     * values.get(i). After sorting by category, column 0 of each row is parsed as a double, e.g.
     * "12.5" gives 12.5, while text that does not parse, such as "n/a", becomes 0.0 and is logged
     * instead of stopping the chart.
     */
    private void fillValues(Map<String, List<DataRow>> fcSeries) {
        if(table==null) return ;
        // getGroupCount only sets the initial capacity; the list grows to one entry per series.
        values = new ArrayList<>(table.getGroupCount());

        seriesNames = new String[fcSeries.size()];

        int seriesIndex = 0, seriesSize;

        List<DataRow> seriesList ;
        Double[] seriesValues ;
        DataRow dr ;
        for(String sr:fcSeries.keySet()){
            seriesNames[seriesIndex]=sr;
            seriesList = fcSeries.get(sr);
            seriesSize = seriesList.size();
            seriesValues = new Double[seriesSize];
            List<DataRow> orderedSeries = sortByCategory(seriesList);
            for(int i=0;i<seriesSize;i++){
                dr = orderedSeries.get(i) ;
                try {
                    seriesValues[i]= Double.valueOf(dr.getColumnText(0));
                } catch (NumberFormatException nfe) {
                    seriesValues[i]=(double)0;
                    ServiceRegistry.logger.logError(1, "No numeric value for chart",nfe);
                }
            }
            values.add(seriesValues);
            seriesIndex++ ;
        }
    }

    /**
     * Sorts the given list in place by column 2, upper-cased under Locale.US so "b" and "B" are
     * the same key whatever the device locale, and returns that same list. Two rows with equal
     * keys count as duplicate categories: the comparator logs column 3 of one of them and throws,
     * and the catch logs again before rethrowing.
     */
    private List<DataRow> sortByCategory(List<DataRow> series) {
        try {
            Collections.sort(series, new Comparator<DataRow>() {
                @Override
                public int compare(DataRow lhs, DataRow rhs) {
                    int comparisonResult = (lhs.getColumnText(2).toUpperCase(Locale.US))
                            .compareTo(rhs.getColumnText(2).toUpperCase(Locale.US));
                    if(comparisonResult==0){
                        ServiceRegistry.logger.logError(1, "Data supplied is not Valid . Duplicate data found for Category Label "+lhs.getColumnText(3),null);
                        throw new ChartException(LanguageManager.getString(0,"ChartErrorDuplicateData"));
                    }

                    return comparisonResult ;
                }
            });
        } catch (ChartException ce){
            ServiceRegistry.logger.logError(1, "Error is sorting based on Category Sequence ", ce);
            throw ce ;
        }

        return series;
    }


    public String getCategoryTitle() {
        return categoryTitle;
    }

    public String[] getCategories() {
        return categoryLabels;
    }

    public String getTitle() {
        return title;
    }

    public String[] getSeriesNames() {
        return seriesNames;
    }

    public List<Double[]> getValues() {
        return values;
    }

    public String getValuesTitle() { return valuesTitle;}

    /**
     * Only stores the formulas; evaluateTitles and buildFormulaSeries must be called to produce
     * the titles and the data.
     */
    public ChartData(String sheetName, Formula title, Formula categoryTitle, Formula valuesTitle, Formula series, Formula categories, Formula series2, Formula series3, Formula type, Formula options) {
        this.sheetName = sheetName ;
        this.titleFormula = title ;
        this.categoryTitleFormula = categoryTitle ;
        this.valuesTitleFormula = valuesTitle ;
        this.seriesFormula = series ;
        this.categoryFormula = categories ;
        this.series2Formula = series2 ;
        this.series3Formula = series3 ;
        this.typeFormula = type ;
        this.optionsFormula = options ;

    }

    /**
     * Wraps each formula in a FormulaField, with categories at index 0, the first series at 1 and
     * the optional series after it. It then builds the table from the sheet using optionsFormula
     * and typeFormula, and returns load's result, letting any ChartException propagate.
     */
    public boolean buildFormulaSeries(){
        ArrayList<FormulaField> array = new ArrayList<>();

        FormulaField field ;

        field = new FormulaField();
        field.currentValue.ref = categoryFormula;
        array.add(0,field) ;

        field = new FormulaField();
        field.currentValue.ref = seriesFormula ;
        array.add(1,field) ;

        if(series2Formula!=null){
           field = new FormulaField();
           field.currentValue.ref = series2Formula ;
           array.add(2,field) ;
        }

        if(series3Formula!=null){
            field = new FormulaField();
            field.currentValue.ref = series3Formula ;
            array.add(3,field) ;
        }

        table = ListData.createFromDataSource(this.sheetName, optionsFormula, typeFormula, null, array, null) ;

        return load ();
    }

    /**
     * Evaluates each non-null title formula into one shared SessionHolder and copies its text into
     * the matching title. On the first nonzero result it passes a localized message naming the
     * property to AppMain.controller.a and returns false; titles set before that point keep their
     * new values.
     */
    public boolean evaluateTitles(){

        SessionHolder out = new SessionHolder() ;

        if(titleFormula!=null) {
            int result = titleFormula.evaluateWithResult(AppMain.controller, out);
            if (result != 0) {
                AppMain.controller.a(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),"ChartTitle"))) ;
                return false ;
            }
            title = out.session.text ;
        }

        if(categoryTitleFormula!=null){
            int result = categoryTitleFormula.evaluateWithResult(AppMain.controller, out);
            if (result != 0) {
                AppMain.controller.a(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),"CategoryTitle"))) ;
                return false ;
            }
            categoryTitle = out.session.text ;
        }

        if(valuesTitleFormula!=null){
            int result = valuesTitleFormula.evaluateWithResult(AppMain.controller, out);
            if (result != 0) {
                AppMain.controller.a(StringUtils.formatWithString(LanguageManager.getString(0,"EvalFormulaErr"), StringUtils.formatWithString(LanguageManager.getString(0,"FormulaSpecProperty"),"ValuesTitle"))) ;
                return false ;
            }
            valuesTitle = out.session.text ;
        }

        return true ;
    }

    /**
     * Returns false without a table and throws when getItemCount(0) is zero; otherwise it rebuilds
     * seriesNames, values and categoryLabels from scratch.
     */
    public boolean load(){

        if(table==null) return false ;

        if(table.getItemCount(0)==0){
            throw new ChartException(LanguageManager.getString(0,"ChartErrorMissingData"));
        } else {
            Map<String, List<DataRow>> fcSeries = groupBySeries();

            checkSeriesSizes(fcSeries);

            fillValues(fcSeries);

            fillCategories(fcSeries);
        }

        return true ;
    }
}
