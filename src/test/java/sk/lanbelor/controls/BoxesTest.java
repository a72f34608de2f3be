/*
 * Checks the labelled progress indicator and the multi-select box, with every body running on the
 * FX thread through onFx. The box test fires the box's button to open the real popup, finds that
 * popup among the showing windows, and ticks the check box in the first list cell. It then checks
 * the joined text, the validity effect, selections added through the API, tooltip forwarding and
 * the swapped child order when reversed.
 */
package sk.lanbelor.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import javafx.collections.FXCollections;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Font;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

class BoxesTest extends FxTest
{
    @Test
    void labeledProgressIndicatorExposesLabelTextAndFont() throws Exception
    {
        onFx(() -> {
            LabeledProgressIndicator indicator = new LabeledProgressIndicator();
            indicator.setText("Loading");
            Font font = Font.font(20);
            indicator.setFont(font);
            assertEquals("Loading", indicator.getLabelNode().getText());
            assertSame(font, indicator.getLabelNode().getFont());
            // The progress indicator is expected as the first child, with the label after it.
            assertTrue(indicator.getChildren().get(0) instanceof ProgressIndicator);
        });
    }

    @Test
    void multiSelectBoxPicksValuesFromPopup() throws Exception
    {
        onFx(() -> {
            MultiSelectBox.ShortName apricot = new MultiSelectBox.ShortName() {
                public String toShortString() { return "Apr"; }
                public String toString() { return "Apricot"; }
            };
            MultiSelectBox<Object> box = new MultiSelectBox<>(false);
            box.setItems(FXCollections.observableArrayList("Apple", apricot));
            // Built with false and with nothing selected, the box counts as invalid and carries an
            // effect, which goes away once a value is picked.
            assertFalse(box.isValid());
            assertNotNull(box.getEffect());
            TextField text = (TextField) box.getChildren().get(0);
            // The box must be in a shown window so that the popup has an owner and its list cells
            // are created.
            Stage stage = show(box);

            ((Button) box.getChildren().get(1)).fire();
            // The box offers no getter for its popup, so the test takes the first showing Popup;
            // orElseThrow fails the test if none opened.
            Popup popup = (Popup) Window.getWindows().stream().filter(w -> w instanceof Popup && w.isShowing())
                    .findFirst().orElseThrow();
            ListView<?> list = (ListView<?>) popup.getContent().get(0);
            // applyCss and layout make the ListView create its cells now, because lookupAll finds
            // only cells that already exist.
            list.applyCss();
            list.layout();
            // The ListView can create extra or reused cells, so the cell is picked by index 0,
            // which holds "Apple".
            ListCell<?> first = (ListCell<?>) list.lookupAll(".list-cell").stream()
                    .filter(c -> ((ListCell<?>) c).getIndex() == 0).findFirst().orElseThrow();
            ((CheckBox) first.getGraphic()).fire();
            assertEquals("Apple", text.getText());
            assertTrue(box.isValid());
            assertNull(box.getEffect());

            // Selections made through setSelected or added straight to the selected list both
            // update the text, and "Pear", which is not an item, is also added to the items.
            box.setSelected(apricot, true);
            box.getSelectedItems().add("Pear");
            assertEquals("Apple, Apr, Pear", text.getText());
            assertTrue(box.getItems().contains("Pear"));

            Tooltip tooltip = new Tooltip("fruit");
            box.setTooltip(tooltip);
            assertSame(tooltip, text.getTooltip());
            box.setReversed(true);
            assertSame(text, box.getChildren().get(1));
            // Both windows are hidden so that later tests do not find this popup among the showing
            // windows.
            popup.hide();
            stage.hide();
        });
    }
}
