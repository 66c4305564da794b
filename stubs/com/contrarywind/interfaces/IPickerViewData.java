// Replaces Android-PickerView's IPickerViewData (com.contrarywind.interfaces): an item that supplies its own wheel text.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
