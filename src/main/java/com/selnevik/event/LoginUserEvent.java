package com.selnevik.event;

/** A fresh UAC token was fetched: LoginActivity signs in again. */
public class LoginUserEvent {
}
