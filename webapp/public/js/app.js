// legge l'antifurto e le luci dall'API e li mostra nella pagina
async function leggi(url) {
    const risposta = await fetch(url);
    return risposta.json();
}

const antifurto = await leggi('/antifurto');
document.getElementById('antifurto').textContent = 'Antifurto ' + (antifurto.stato ? 'attivo' : 'spento')
    + ', allarme ' + (antifurto.allarme ? 'in corso' : 'spento');

const luci = await leggi('/luci');
for (const luce of luci) {
    const voce = document.createElement('li');
    voce.textContent = luce.luogo + ': ' + (luce.stato ? 'accesa' : 'spenta');
    document.getElementById('luci').appendChild(voce);
}
