/*
 * Value holding two flags, compared field by field. hashCode and toString also fold in a fixed
 * lift of true, which equality never looks at.
 */
package unnamed;

public final class Decision {
  public final boolean removePanel;

  public final boolean monochrome;

  public Decision(boolean removePanel, boolean monochrome) {
    this.removePanel = removePanel;
    this.monochrome = monochrome;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Decision)) return false;
    Decision decision = (Decision) other;
    if (this.removePanel != decision.removePanel) return false;
    if (this.monochrome != decision.monochrome) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    int result = Boolean.hashCode(this.removePanel);
    // Lift is always enabled.
    result = result * 31 + Boolean.hashCode(true);
    result = result * 31 + Boolean.hashCode(this.monochrome);
    return result;
  }

  @Override
  public final String toString() {
    return "Decision(removePanel=" + this.removePanel + ", lift=true, monochrome=" + this.monochrome + ")";
  }
}
