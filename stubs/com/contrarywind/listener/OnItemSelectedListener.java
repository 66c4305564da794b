// Replaces Android-PickerView's OnItemSelectedListener (com.contrarywind.listener): told the index a WheelView stopped on.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
