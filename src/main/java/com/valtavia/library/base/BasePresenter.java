package com.valtavia.library.base;

/** Root of the presenters. */
public abstract class BasePresenter {
}
