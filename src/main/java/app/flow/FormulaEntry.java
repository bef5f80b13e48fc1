/*
 * Holds a title, a caption and two Formula references, one current and one default; both formulas
 * start as new Formula objects, while title and caption start as null.
 */
package app.flow;

import formula.Formula;

public class FormulaEntry {
    String title = null;
    String caption = null;
    /**
     * Each setter replaces a field directly, and neither formula setter checks for null.
     */
    Formula formulaRef = new Formula();
    Formula defaultFormulaRef = new Formula();

    public String getTitle() {
        return title;
    }

    public String getCaption() {
        return caption;
    }

    public Formula getFormulaRef() {
        return formulaRef;
    }

    public Formula getDefaultFormulaRef() {
        return defaultFormulaRef;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setFormulaRef(Formula formulaRef) {
        this.formulaRef = formulaRef;
    }

    public void setDefaultFormulaRef(Formula defaultFormulaRef) {
        this.defaultFormulaRef = defaultFormulaRef;
    }
}
