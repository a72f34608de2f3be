/**
 * Exports the controls package and opens it to FXML for field injection.
 */
module sk.lanbelor.controls
{
    requires javafx.fxml;
    requires transitive javafx.controls;
    requires javafx.graphics;

    exports sk.lanbelor.controls;
    opens sk.lanbelor.controls to javafx.fxml;
}
