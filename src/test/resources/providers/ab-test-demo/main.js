// The demo site (a test's local HTTP server at the "site" preference) answers /balance?login=..&code=..
// with {"balance":..,"bonus":..,"currency":..,"till":..,"tariff":..} or {"error":"..."}.
function main() {
	var prefs = AnyBalance.getPreferences();
	var code = '';
	if (prefs.login == 'captcha')
		code = AnyBalance.retrieveCode('Введите код', AnyBalance.requestGet(prefs.site + '/captcha.png'));
	var data = getJson(prefs.site + '/balance?login=' + encodeURIComponent(prefs.login) + '&code=' + encodeURIComponent(code));
	if (data.error) {
		AnyBalance.setResult({error: true, message: data.error});
		return;
	}
	var result = {success: true};
	if (AnyBalance.isAvailable('balance')) result.balance = data.balance;
	if (AnyBalance.isAvailable('bonus')) result.bonus = data.bonus;
	result.currency = data.currency;
	result.till = data.till;
	result.__tariff = data.tariff;
	AnyBalance.setResult(result);
}
