// The test site is the account's region; /login?login=..&pass=.. signs in, then /old?login=..&pass=.. answers
// "balance|bonus" or "error:<text>".
JSAPI.performGet(JSAPI.GetRegion() + '/login?login=' + JSAPI.GetLogin(true) + '&pass=' + JSAPI.GetPass(true));
var answer = String(JSAPI.performGet(JSAPI.GetRegion() + '/old?login=' + JSAPI.GetLogin(true) + '&pass=' + JSAPI.GetPass(true)));
JSAPI.Log('Got ' + answer);
if (answer.indexOf('error:') == 0) {
	JSAPI.SetError(answer.substring(6));
} else {
	var parts = answer.split('|');
	JSAPI.SetBalance('Баланс', parts[0]);
	JSAPI.SetBalance('Бонусы', parts[1]);
}
