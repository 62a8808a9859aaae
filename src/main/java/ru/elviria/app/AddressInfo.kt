package ru.elviria.app

// Инфо по адресу: координаты, строка адреса и организации по нему (если есть).
data class AddressInfo(val lng: Double, val lat: Double, val label: String, val orgs: List<OrgItem>? = null)
