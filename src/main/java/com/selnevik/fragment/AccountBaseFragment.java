package com.selnevik.fragment;

/**
 * Base of the account screens (edit account, change password): everything comes from
 * SelnevikBaseFragment, including the public onEvent EventBus 2 needs on every subscriber.
 */
public class AccountBaseFragment extends SelnevikBaseFragment {
}
