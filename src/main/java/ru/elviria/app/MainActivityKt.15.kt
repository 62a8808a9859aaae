package ru.elviria.app
