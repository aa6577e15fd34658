-- Data of the stand-in for the company's web service (ServidorEmpresa.java): the tables of the
-- data file 84a00pda.db and a small set of rows. Each statement ends a line with ';'.
-- Dates are relative to the moment the file is generated (date('now', ...)).

-- File metadata: creation date/time of the file (obtener_fecha_bd shows ver_hora of the first row).
CREATE TABLE version (
    ver_hora      TEXT                                -- free text, shown verbatim
);

-- Agent options, one row (missing table/row => both flags default to true).
CREATE TABLE opciones (
    age_puepre    INTEGER NOT NULL DEFAULT 1,         -- 1 = agent may change prices (Integer.parseInt(..)==1)
    age_univer    TEXT    NOT NULL DEFAULT 'false'    -- 'true'/'false' (Boolean.parseBoolean; 1 reads as false!)
);

-- Cash-sale options, one row (optional table; copied into usuarios.config on every main-screen load).
CREATE TABLE opciones_contado (
    clientes_contado TEXT NOT NULL DEFAULT '',        -- list of clientes.cli_numsub (substring match)
    canales_contado  TEXT NOT NULL DEFAULT ''         -- list of channels '1'/'2' (= cab_tipo) needing an invoice comment
);

-- Sales routes for the route spinner; rowid is used as _id.
CREATE TABLE rutas (
    rut_numrut    TEXT NOT NULL,                      -- route code, right-padded to 4 ('01  '); '00  ' is reserved
    rut_nomrut    TEXT NOT NULL DEFAULT ''            -- route name shown in the spinner
);

-- Customers (55 columns: must not be exactly 17; >= 44 enables cli_comptat).
CREATE TABLE clientes (
    ent_subclave  INTEGER NOT NULL PRIMARY KEY,       -- customer key used by the whole app (list _id)
    cli_subclave  INTEGER NOT NULL,                   -- account key; = tarifas.tar_numcli for individual tariffs
    cli_nom       TEXT    NOT NULL DEFAULT '',        -- name (LIKE filter, list label)
    pob_entrega   TEXT    NOT NULL DEFAULT '',        -- delivery town (LIKE filter, list label)
    cli_numsub    TEXT    NOT NULL DEFAULT '',        -- sub-account (LIKE filter, cash-customer check); keep non-empty
    ent_rutcom    TEXT    NOT NULL DEFAULT '',        -- = rutas.rut_numrut, right-padded to 4
    ent_orruco    INTEGER NOT NULL DEFAULT 0,         -- order within route (ORDER BY)
    cli_numtar    TEXT    NOT NULL DEFAULT '',        -- general tariff code (prefix-matched to tar_clave, padded to 4)
    cli_tarofe    TEXT    NOT NULL DEFAULT '',        -- offer tariff ('' = none; tar_clave LIKE 'x%')
    cli_tarof2    TEXT    NOT NULL DEFAULT '',        -- second offer tariff ('' = none; checked first)
    minorista     INTEGER NOT NULL DEFAULT 0,         -- '1' = retailer => recargo (tiv_porrec) applied
    enc_nmopre    INTEGER NOT NULL DEFAULT 0,         -- '1' = hide prices
    cli_comptat   INTEGER NOT NULL DEFAULT 0,         -- '1' = cash customer (1000 EUR warning)
    risc          REAL    NOT NULL DEFAULT 0,         -- max credit risk in EUR, 0 = no limit
    lim_diafra    INTEGER NOT NULL DEFAULT 0,         -- grace days after first unpaid cob_vto, 0 = none
    cond_cobro    TEXT    NOT NULL DEFAULT '',        -- payment terms (text)
    cli_telfpart  TEXT, cli_telffeina TEXT, cli_telfmobil TEXT, cli_fax TEXT,
    cli_email     TEXT, cli_persdir  TEXT, enc_doment   TEXT,          -- client-data screen (required columns)
    agent TEXT, rut_comer TEXT, rut_repar TEXT, tar_gen TEXT, te_tarind TEXT,
    nom_legal TEXT, cif TEXT, dom_legal TEXT,                          -- client-data screen (optional, in try/catch)
    fact_1_01 REAL NOT NULL DEFAULT 0, fact_1_02 REAL NOT NULL DEFAULT 0, fact_1_03 REAL NOT NULL DEFAULT 0,
    fact_1_04 REAL NOT NULL DEFAULT 0, fact_1_05 REAL NOT NULL DEFAULT 0, fact_1_06 REAL NOT NULL DEFAULT 0,
    fact_1_07 REAL NOT NULL DEFAULT 0, fact_1_08 REAL NOT NULL DEFAULT 0, fact_1_09 REAL NOT NULL DEFAULT 0,
    fact_1_10 REAL NOT NULL DEFAULT 0, fact_1_11 REAL NOT NULL DEFAULT 0, fact_1_12 REAL NOT NULL DEFAULT 0,  -- sales by month, previous year
    fact_2_01 REAL NOT NULL DEFAULT 0, fact_2_02 REAL NOT NULL DEFAULT 0, fact_2_03 REAL NOT NULL DEFAULT 0,
    fact_2_04 REAL NOT NULL DEFAULT 0, fact_2_05 REAL NOT NULL DEFAULT 0, fact_2_06 REAL NOT NULL DEFAULT 0,
    fact_2_07 REAL NOT NULL DEFAULT 0, fact_2_08 REAL NOT NULL DEFAULT 0, fact_2_09 REAL NOT NULL DEFAULT 0,
    fact_2_10 REAL NOT NULL DEFAULT 0, fact_2_11 REAL NOT NULL DEFAULT 0, fact_2_12 REAL NOT NULL DEFAULT 0   -- sales by month, current year
);

-- VAT types.
CREATE TABLE tipos_iva (
    tiv_numtiv    TEXT NOT NULL PRIMARY KEY,          -- = codigos.cod_numtiv (compared quoted)
    tiv_nomtiv    TEXT NOT NULL DEFAULT '',           -- name (read only by dead code)
    tiv_poriva    REAL NOT NULL DEFAULT 0,            -- VAT %   (Double.parseDouble)
    tiv_porrec    REAL NOT NULL DEFAULT 0             -- recargo de equivalencia % (retailers only)
);

-- Products.
CREATE TABLE codigos (
    cod_subclave  INTEGER NOT NULL PRIMARY KEY,       -- product key used by the app (may be negative)
    cod_numcod    TEXT    NOT NULL,                   -- product reference (LIKE search, ORDER BY, UPPER() match to stock tables)
    cod_nomcod    TEXT    NOT NULL DEFAULT '',        -- name
    cod_caract    TEXT    NOT NULL DEFAULT '',        -- description (photo popup)
    cod_unicaj    INTEGER NOT NULL DEFAULT 1,         -- units per box (Integer.parseInt: must be an integer)
    cod_tipuni    TEXT    NOT NULL DEFAULT 'U',       -- 'K' = sold by weight; other values = per unit ('U' is a guess)
    cod_precio    REAL    NOT NULL DEFAULT 0,         -- base price (seed for codigos_temp.precio)
    cod_peso      REAL    NOT NULL DEFAULT 0,         -- unit weight for 'K' items (0 => 1)
    cod_numtiv    TEXT    NOT NULL DEFAULT '',        -- -> tipos_iva.tiv_numtiv
    cod_foto      TEXT    NOT NULL DEFAULT '',        -- image file name ('' = none), lower-cased by the app
    existencia    REAL    NOT NULL DEFAULT 0          -- stock on hand
);

-- Allergens.
CREATE TABLE alergenos (
    ale_numale    INTEGER NOT NULL PRIMARY KEY,       -- allergen number (compared as '<n>'; TEXT also works if cal_numale agrees)
    ale_nomale    TEXT    NOT NULL DEFAULT '',        -- description
    ale_fotsi     TEXT    NOT NULL DEFAULT '',        -- icon file for the "si" list (path allowed; only the file name is used)
    ale_fotno     TEXT    NOT NULL DEFAULT ''         -- icon file for the "no" list
);

-- Product <-> allergen links.
CREATE TABLE codigos_alergenos (
    cal_clave     INTEGER NOT NULL,                   -- -> codigos.cod_subclave
    cal_numale    INTEGER NOT NULL,                   -- -> alergenos.ale_numale (must exist there)
    cal_nocont    INTEGER NOT NULL DEFAULT 0          -- '0' vs anything else (see inconsistency about its meaning)
);

-- Tariff headers.
CREATE TABLE tarifas (
    tar_subclave  INTEGER NOT NULL PRIMARY KEY,       -- <- cotizaciones.cot_clave
    tar_clave     TEXT    NOT NULL DEFAULT '',        -- tariff code right-padded to 4: '1   ', '11  ', '12  '
    tar_clatar    INTEGER NOT NULL DEFAULT 1,         -- 1 = general/offer tariff
    tar_numcli    INTEGER                             -- clientes.cli_subclave for individual tariffs, NULL otherwise
);

-- Tariff prices per product (unit and box).
CREATE TABLE cotizaciones (
    cot_clave     INTEGER NOT NULL,                   -- -> tarifas.tar_subclave
    cot_numcod    INTEGER NOT NULL,                   -- -> codigos.cod_subclave
    cot_cajas     INTEGER NOT NULL DEFAULT 0,         -- 0 = unit price, 1 = price of one unit bought by the box
    cot_precio    REAL    NOT NULL DEFAULT 0,         -- price (Double.parseDouble; never NULL)
    cot_observ    TEXT    NOT NULL DEFAULT ''         -- promotion text, '' = none
);

-- Last purchase of each product by each customer.
CREATE TABLE UltimasCompras (
    ult_nument     INTEGER NOT NULL,                  -- -> clientes.ent_subclave
    ult_numcod     INTEGER NOT NULL,                  -- -> codigos.cod_subclave
    ult_fecha      TEXT,                              -- 'yyyy-MM-dd' or NULL (never '')
    ult_preu       REAL    NOT NULL DEFAULT 0,        -- last price
    ult_cajas      NUMERIC NOT NULL DEFAULT 0,        -- last boxes
    ult_unidades   NUMERIC NOT NULL DEFAULT 0,        -- last units
    ult_acum       NUMERIC NOT NULL DEFAULT 0,        -- accumulated quantity (meaning unsure)
    quant_acum_any NUMERIC NOT NULL DEFAULT 0         -- quantity accumulated this year (meaning unsure)
);

-- Suppliers (optional table).
CREATE TABLE proveedores (
    pro_clave     TEXT NOT NULL PRIMARY KEY,          -- matched as UPPER(pro_clave) = prec_prov
    pro_coment    TEXT NOT NULL DEFAULT ''            -- shown as delivery lead time
);

-- Quantities pending receipt from suppliers, one row per product.
CREATE TABLE pdte_recibir (
    prec_numcod   TEXT NOT NULL,                      -- = codigos.cod_numcod (case-insensitive)
    prec_cantidad REAL NOT NULL DEFAULT 0,
    prec_fecped   TEXT NOT NULL DEFAULT '',           -- order date, shown verbatim
    prec_fecpre   TEXT NOT NULL DEFAULT '',           -- expected date, not shown
    prec_prov     TEXT NOT NULL DEFAULT ''            -- -> proveedores.pro_clave (store upper-case)
);

-- Quantities pending delivery to customers, one row per product.
CREATE TABLE pdte_servir (
    pser_numcod   TEXT NOT NULL,                      -- = codigos.cod_numcod (case-insensitive)
    pser_cantidad REAL NOT NULL DEFAULT 0
);

-- Unpaid invoices per customer (no column may be called total or _id).
CREATE TABLE cobros (
    cob_nument    INTEGER NOT NULL,                   -- -> clientes.ent_subclave
    cob_numfra    TEXT    NOT NULL,                   -- invoice number (used to download the PDF)
    cob_fecha     TEXT    NOT NULL,                   -- invoice date 'yyyy-MM-dd'
    cob_vto       TEXT    NOT NULL,                   -- due date 'yyyy-MM-dd'
    cob_importe   REAL    NOT NULL DEFAULT 0          -- amount
);

-- Customer notes (written by the app, sent as XML); rowid is used as _id.
CREATE TABLE notas (
    nen_clave     INTEGER NOT NULL,                   -- -> clientes.ent_subclave
    nen_subclave  INTEGER NOT NULL DEFAULT 0,         -- app writes 0
    nen_numtab    INTEGER NOT NULL,                   -- MAX+1 per nen_clave
    nen_fecha     TEXT    NOT NULL,                   -- 'dd/MM/yyyy'
    nen_texto     TEXT    NOT NULL DEFAULT '',
    traspasado    INTEGER NOT NULL DEFAULT 0          -- 0/1 sent flag
);

-- Order headers (written by the app, sent as XML).
CREATE TABLE cabecera (
    cab_nument    INTEGER NOT NULL PRIMARY KEY,       -- -> clientes.ent_subclave
    cab_tipo      INTEGER NOT NULL DEFAULT 1,         -- sales channel 1/2 (Integer.parseInt: never REAL)
    cab_fecha     TEXT    NOT NULL,                   -- delivery date 'dd/MM/yyyy HH:mm:ss' (French SHORT+MEDIUM)
    cab_comcar    TEXT    NOT NULL DEFAULT '',        -- order/load comment
    cab_comfra    TEXT    NOT NULL DEFAULT '',        -- invoice comment
    cab_urgent    INTEGER NOT NULL DEFAULT 0,         -- 0/1 (INSERT binds '0'/'1' text: needs INTEGER affinity)
    cab_creacion  TEXT    NOT NULL                    -- creation 'dd/MM/yyyy HH:mm:ss'
);

-- Order lines (written by the app, sent as XML). ped_cajasc / ped_unisc MUST be declared lower-case.
CREATE TABLE pedidos (
    ped_nument    INTEGER NOT NULL,                   -- -> clientes.ent_subclave
    ped_numcod    INTEGER NOT NULL,                   -- -> codigos.cod_subclave
    ped_numlin    INTEGER NOT NULL,                   -- MAX+1 over the table (Integer.parseInt: never REAL)
    ped_cajaA     INTEGER NOT NULL DEFAULT 0,
    ped_uniA      INTEGER NOT NULL DEFAULT 0,
    ped_cajaB     INTEGER NOT NULL DEFAULT 0,
    ped_uniB      INTEGER NOT NULL DEFAULT 0,
    ped_cajaAB    INTEGER NOT NULL DEFAULT 0,
    ped_uniAB     INTEGER NOT NULL DEFAULT 0,
    ped_precio    REAL    NOT NULL DEFAULT 0,
    ped_carac     INTEGER NOT NULL DEFAULT 0,         -- app actually writes '' (type unsure)
    ped_cajasc    INTEGER NOT NULL DEFAULT 0,         -- written as "ped_cajaSC", read as "ped_cajasc"
    ped_unisc     INTEGER NOT NULL DEFAULT 0,         -- written as "ped_uniSC",  read as "ped_unisc"
    ped_dtoa      NUMERIC NOT NULL DEFAULT 0,         -- discount % A (app writes whole numbers)
    ped_dtob      NUMERIC NOT NULL DEFAULT 0,         -- discount % B
    ped_muestr    INTEGER NOT NULL DEFAULT 0,         -- sample flag 0/1
    ped_coment    TEXT    NOT NULL DEFAULT ''         -- line comment
);

-- ============================================================================
-- Rows
-- ============================================================================

INSERT INTO opciones (age_puepre, age_univer) VALUES (1, 'false');
INSERT INTO opciones_contado (clientes_contado, canales_contado) VALUES ('4300005', '2');

INSERT INTO rutas (rut_numrut, rut_nomrut) VALUES ('01  ', 'Ruta 01 - Valencia norte');
INSERT INTO rutas (rut_numrut, rut_nomrut) VALUES ('02  ', 'Ruta 02 - Valencia sur');

-- 1001 normal client (individual, offer and general tariffs; last purchases)
-- 1002 retailer with no risk limit (pending invoices shown on opening an order)
-- 1003 first unpaid invoice past its grace days (blocked)
-- 1004 pending invoices over its risk limit (blocked)
-- 1005 cash client of opciones_contado (refused)
-- 1006 client paying cash (cli_comptat) whose large orders need a confirmation
-- 1007 first unpaid invoice due, still within its grace days (warning)
INSERT INTO clientes (ent_subclave, cli_subclave, cli_nom, pob_entrega, cli_numsub, ent_rutcom, ent_orruco, cli_numtar, cli_tarofe, cli_tarof2, minorista, enc_nmopre, cli_comptat, risc, lim_diafra, cond_cobro, cli_telfpart, cli_telffeina, cli_telfmobil, cli_fax, cli_email, cli_persdir, enc_doment, agent, rut_comer, rut_repar, tar_gen, te_tarind, nom_legal, cif, dom_legal, fact_1_01, fact_1_02, fact_1_03, fact_1_04, fact_1_05, fact_1_06, fact_1_07, fact_1_08, fact_1_09, fact_1_10, fact_1_11, fact_1_12, fact_2_01, fact_2_02, fact_2_03, fact_2_04, fact_2_05, fact_2_06, fact_2_07, fact_2_08, fact_2_09, fact_2_10, fact_2_11, fact_2_12) VALUES
 (1001, 4301001, 'BAR EL PUERTO', 'VALENCIA', '4300001', '01  ', 1, '1', 'OF', '', 0, 0, 0, 5000, 30, 'Giro a 30 días', '963000001', '963000011', '600000001', '963000021', 'barelpuerto@correo.example', 'Vicente', 'C/ del Puerto 12', 'Agente 07', '01', '11', '1', 'IND', 'Hostelería del Puerto SL', 'B46000001', 'C/ del Puerto 12, Valencia', 820.5, 760, 905.25, 880, 1010, 1200.75, 1350, 1420, 990, 870, 810, 1105, 850, 790.4, 930, 910, 1050.6, 1230, 1390, 1480.2, 1000, 905, 0, 0);
INSERT INTO clientes (ent_subclave, cli_subclave, cli_nom, pob_entrega, cli_numsub, ent_rutcom, ent_orruco, cli_numtar, cli_tarofe, cli_tarof2, minorista, enc_nmopre, cli_comptat, risc, lim_diafra, cond_cobro, cli_telfpart, cli_telffeina, cli_telfmobil, cli_fax, cli_email, cli_persdir, enc_doment, agent, rut_comer, rut_repar, tar_gen, te_tarind, nom_legal, cif, dom_legal, fact_1_01, fact_1_02, fact_1_03, fact_1_04, fact_1_05, fact_1_06, fact_1_07, fact_1_08, fact_1_09, fact_1_10, fact_1_11, fact_1_12, fact_2_01, fact_2_02, fact_2_03, fact_2_04, fact_2_05, fact_2_06, fact_2_07, fact_2_08, fact_2_09, fact_2_10, fact_2_11, fact_2_12) VALUES
 (1002, 4301002, 'SUPERMERCADO LA PLAZA', 'PATERNA', '4300002', '01  ', 2, '11', '', '', 1, 0, 0, 0, 0, 'Recibo a 60 días', '961000002', '', '600000002', '', 'compras@laplaza.example', 'Amparo', 'Plaza Mayor 3', 'Agente 07', '01', '12', '11', '', 'Supermercados La Plaza SA', 'A46000002', 'Plaza Mayor 3, Paterna', 2300, 2150, 2480, 2600, 2710, 2890, 3050, 3120, 2500, 2420, 2380, 2990, 2400, 2250, 2530, 2680, 2800, 2950, 3100, 3200, 2610, 2500, 0, 0);
INSERT INTO clientes (ent_subclave, cli_subclave, cli_nom, pob_entrega, cli_numsub, ent_rutcom, ent_orruco, cli_numtar, cli_tarofe, cli_tarof2, minorista, enc_nmopre, cli_comptat, risc, lim_diafra, cond_cobro, cli_telfpart, cli_telffeina, cli_telfmobil, cli_fax, cli_email, cli_persdir, enc_doment, agent, rut_comer, rut_repar, tar_gen, te_tarind, nom_legal, cif, dom_legal, fact_1_01, fact_1_02, fact_1_03, fact_1_04, fact_1_05, fact_1_06, fact_1_07, fact_1_08, fact_1_09, fact_1_10, fact_1_11, fact_1_12, fact_2_01, fact_2_02, fact_2_03, fact_2_04, fact_2_05, fact_2_06, fact_2_07, fact_2_08, fact_2_09, fact_2_10, fact_2_11, fact_2_12) VALUES
 (1003, 4301003, 'RESTAURANTE CASA PEPE', 'BURJASSOT', '4300003', '01  ', 3, '1', '', '', 0, 0, 0, 3000, 10, 'Giro a 30 días', '963000003', '', '600000003', '', 'casapepe@correo.example', 'Pepe', 'Av. de la Constitución 40', 'Agente 07', '01', '11', '1', '', 'Casa Pepe CB', 'E46000003', 'Av. de la Constitución 40, Burjassot', 400, 380, 420, 0, 510, 600, 640, 700, 450, 430, 410, 560, 390, 0, 415, 440, 500, 610, 0, 0, 0, 0, 0, 0);
INSERT INTO clientes (ent_subclave, cli_subclave, cli_nom, pob_entrega, cli_numsub, ent_rutcom, ent_orruco, cli_numtar, cli_tarofe, cli_tarof2, minorista, enc_nmopre, cli_comptat, risc, lim_diafra, cond_cobro, cli_telfpart, cli_telffeina, cli_telfmobil, cli_fax, cli_email, cli_persdir, enc_doment, agent, rut_comer, rut_repar, tar_gen, te_tarind, nom_legal, cif, dom_legal, fact_1_01, fact_1_02, fact_1_03, fact_1_04, fact_1_05, fact_1_06, fact_1_07, fact_1_08, fact_1_09, fact_1_10, fact_1_11, fact_1_12, fact_2_01, fact_2_02, fact_2_03, fact_2_04, fact_2_05, fact_2_06, fact_2_07, fact_2_08, fact_2_09, fact_2_10, fact_2_11, fact_2_12) VALUES
 (1004, 4301004, 'CAFETERIA CENTRAL', 'VALENCIA', '4300004', '02  ', 1, '12', '', '', 0, 0, 0, 500, 60, 'Giro a 60 días', '963000004', '', '', '', 'central@correo.example', 'Lola', 'C/ Colón 5', 'Agente 07', '02', '21', '12', '', 'Cafetería Central SL', 'B46000004', 'C/ Colón 5, Valencia', 300, 280, 320, 310, 350, 400, 420, 0, 330, 310, 300, 380, 290, 275, 330, 300, 360, 410, 430, 0, 340, 0, 0, 0);
INSERT INTO clientes (ent_subclave, cli_subclave, cli_nom, pob_entrega, cli_numsub, ent_rutcom, ent_orruco, cli_numtar, cli_tarofe, cli_tarof2, minorista, enc_nmopre, cli_comptat, risc, lim_diafra, cond_cobro, cli_telfpart, cli_telffeina, cli_telfmobil, cli_fax, cli_email, cli_persdir, enc_doment, agent, rut_comer, rut_repar, tar_gen, te_tarind, nom_legal, cif, dom_legal, fact_1_01, fact_1_02, fact_1_03, fact_1_04, fact_1_05, fact_1_06, fact_1_07, fact_1_08, fact_1_09, fact_1_10, fact_1_11, fact_1_12, fact_2_01, fact_2_02, fact_2_03, fact_2_04, fact_2_05, fact_2_06, fact_2_07, fact_2_08, fact_2_09, fact_2_10, fact_2_11, fact_2_12) VALUES
 (1005, 4301005, 'PANADERIA EL HORNO', 'TORRENT', '4300005', '02  ', 2, '1', '', '', 0, 0, 1, 0, 0, 'Contado', '961000005', '', '', '', '', 'Rosa', 'C/ Mayor 8', 'Agente 07', '02', '22', '1', '', 'Rosa Ferrer Gil', '22000005X', 'C/ Mayor 8, Torrent', 150, 140, 160, 155, 170, 180, 190, 200, 165, 150, 145, 175, 155, 145, 165, 150, 175, 185, 195, 205, 160, 0, 0, 0);
INSERT INTO clientes (ent_subclave, cli_subclave, cli_nom, pob_entrega, cli_numsub, ent_rutcom, ent_orruco, cli_numtar, cli_tarofe, cli_tarof2, minorista, enc_nmopre, cli_comptat, risc, lim_diafra, cond_cobro, cli_telfpart, cli_telffeina, cli_telfmobil, cli_fax, cli_email, cli_persdir, enc_doment, agent, rut_comer, rut_repar, tar_gen, te_tarind, nom_legal, cif, dom_legal, fact_1_01, fact_1_02, fact_1_03, fact_1_04, fact_1_05, fact_1_06, fact_1_07, fact_1_08, fact_1_09, fact_1_10, fact_1_11, fact_1_12, fact_2_01, fact_2_02, fact_2_03, fact_2_04, fact_2_05, fact_2_06, fact_2_07, fact_2_08, fact_2_09, fact_2_10, fact_2_11, fact_2_12) VALUES
 (1006, 4301006, 'COMESTIBLES MARISA', 'MISLATA', '4300006', '02  ', 3, '1', '', '', 0, 0, 1, 20000, 0, 'Contado', '963000006', '', '600000006', '', 'marisa@correo.example', 'Marisa', 'C/ Nueva 21', 'Agente 07', '02', '23', '1', '', 'Marisa López Pla', '22000006Y', 'C/ Nueva 21, Mislata', 600, 580, 610, 640, 700, 720, 750, 800, 640, 620, 600, 690, 610, 590, 630, 650, 710, 730, 760, 810, 650, 0, 0, 0);
INSERT INTO clientes (ent_subclave, cli_subclave, cli_nom, pob_entrega, cli_numsub, ent_rutcom, ent_orruco, cli_numtar, cli_tarofe, cli_tarof2, minorista, enc_nmopre, cli_comptat, risc, lim_diafra, cond_cobro, cli_telfpart, cli_telffeina, cli_telfmobil, cli_fax, cli_email, cli_persdir, enc_doment, agent, rut_comer, rut_repar, tar_gen, te_tarind, nom_legal, cif, dom_legal, fact_1_01, fact_1_02, fact_1_03, fact_1_04, fact_1_05, fact_1_06, fact_1_07, fact_1_08, fact_1_09, fact_1_10, fact_1_11, fact_1_12, fact_2_01, fact_2_02, fact_2_03, fact_2_04, fact_2_05, fact_2_06, fact_2_07, fact_2_08, fact_2_09, fact_2_10, fact_2_11, fact_2_12) VALUES
 (1007, 4301007, 'HOTEL LAS ARENAS', 'VALENCIA', '4300007', '01  ', 4, '1', '', '', 0, 0, 0, 8000, 30, 'Giro a 30 días', '963000007', '963000017', '', '', 'compras@lasarenas.example', 'Jorge', 'C/ Eugenia Viñes 22', 'Agente 07', '01', '13', '1', '', 'Hotel Las Arenas SA', 'A46000007', 'C/ Eugenia Viñes 22, Valencia', 1500, 1450, 1600, 1700, 1900, 2300, 2800, 3100, 2200, 1800, 1550, 2000, 1550, 1500, 1650, 1750, 1950, 2400, 2900, 3200, 2250, 0, 0, 0);

INSERT INTO tipos_iva (tiv_numtiv, tiv_nomtiv, tiv_poriva, tiv_porrec) VALUES ('1', 'General', 21, 5.2);
INSERT INTO tipos_iva (tiv_numtiv, tiv_nomtiv, tiv_poriva, tiv_porrec) VALUES ('2', 'Reducido', 10, 1.4);
INSERT INTO tipos_iva (tiv_numtiv, tiv_nomtiv, tiv_poriva, tiv_porrec) VALUES ('3', 'Superreducido', 4, 0.5);

INSERT INTO codigos (cod_subclave, cod_numcod, cod_nomcod, cod_caract, cod_unicaj, cod_tipuni, cod_precio, cod_peso, cod_numtiv, cod_foto, existencia) VALUES (101, 'A001', 'ACEITE OLIVA VIRGEN EXTRA 1L', 'Aceite de oliva virgen extra, botella de 1 litro', 12, 'U', 6.5, 0, '2', 'a001.jpg', 240);
INSERT INTO codigos (cod_subclave, cod_numcod, cod_nomcod, cod_caract, cod_unicaj, cod_tipuni, cod_precio, cod_peso, cod_numtiv, cod_foto, existencia) VALUES (102, 'A002', 'ARROZ REDONDO 1KG', 'Arroz redondo de Valencia, paquete de 1 kg', 10, 'U', 1.8, 0, '3', 'a002.jpg', 500);
INSERT INTO codigos (cod_subclave, cod_numcod, cod_nomcod, cod_caract, cod_unicaj, cod_tipuni, cod_precio, cod_peso, cod_numtiv, cod_foto, existencia) VALUES (103, 'B001', 'QUESO MANCHEGO CURADO', 'Queso manchego curado, pieza de unos 3 kg', 4, 'K', 14.9, 3, '2', 'b001.jpg', 35);
INSERT INTO codigos (cod_subclave, cod_numcod, cod_nomcod, cod_caract, cod_unicaj, cod_tipuni, cod_precio, cod_peso, cod_numtiv, cod_foto, existencia) VALUES (104, 'B002', 'JAMON SERRANO RESERVA', 'Jamón serrano reserva, pieza de unos 7,5 kg', 1, 'K', 12.5, 7.5, '2', 'b002.png', 12);
INSERT INTO codigos (cod_subclave, cod_numcod, cod_nomcod, cod_caract, cod_unicaj, cod_tipuni, cod_precio, cod_peso, cod_numtiv, cod_foto, existencia) VALUES (105, 'C001', 'GALLETAS MARIA 800G', 'Galletas María, paquete de 800 g', 12, 'U', 2.1, 0, '1', 'c001.jpg', 300);
INSERT INTO codigos (cod_subclave, cod_numcod, cod_nomcod, cod_caract, cod_unicaj, cod_tipuni, cod_precio, cod_peso, cod_numtiv, cod_foto, existencia) VALUES (106, 'C002', 'ATUN EN ACEITE PACK 3', 'Atún claro en aceite de girasol, pack de 3 latas', 24, 'U', 3.4, 0, '2', 'c002.gif', 0);
INSERT INTO codigos (cod_subclave, cod_numcod, cod_nomcod, cod_caract, cod_unicaj, cod_tipuni, cod_precio, cod_peso, cod_numtiv, cod_foto, existencia) VALUES (107, 'D001', 'AGUA MINERAL 1,5L PACK 6', 'Agua mineral natural, pack de 6 botellas de 1,5 l', 4, 'U', 2.4, 0, '2', '', 150);
INSERT INTO codigos (cod_subclave, cod_numcod, cod_nomcod, cod_caract, cod_unicaj, cod_tipuni, cod_precio, cod_peso, cod_numtiv, cod_foto, existencia) VALUES (108, 'E001', 'TURRON DE JIJONA 300G', 'Turrón de Jijona, tableta de 300 g (campaña de Navidad)', 20, 'U', 0, 0, '1', 'e001.jpg', 0);

INSERT INTO alergenos (ale_numale, ale_nomale, ale_fotsi, ale_fotno) VALUES (1, 'Gluten', 'gluten_si.png', 'gluten_no.png');
INSERT INTO alergenos (ale_numale, ale_nomale, ale_fotsi, ale_fotno) VALUES (2, 'Lácteos', 'lacteos_si.png', 'lacteos_no.png');
INSERT INTO alergenos (ale_numale, ale_nomale, ale_fotsi, ale_fotno) VALUES (3, 'Pescado', 'pescado_si.png', 'pescado_no.png');
INSERT INTO alergenos (ale_numale, ale_nomale, ale_fotsi, ale_fotno) VALUES (4, 'Frutos de cáscara', 'frutos_si.png', 'frutos_no.png');

INSERT INTO codigos_alergenos (cal_clave, cal_numale, cal_nocont) VALUES (103, 2, 0);
INSERT INTO codigos_alergenos (cal_clave, cal_numale, cal_nocont) VALUES (105, 1, 0);
INSERT INTO codigos_alergenos (cal_clave, cal_numale, cal_nocont) VALUES (105, 4, 1);
INSERT INTO codigos_alergenos (cal_clave, cal_numale, cal_nocont) VALUES (106, 3, 0);
INSERT INTO codigos_alergenos (cal_clave, cal_numale, cal_nocont) VALUES (108, 4, 0);

-- General tariffs 1, 11, 12; offer tariff OF (client 1001); individual tariff of client 1001
INSERT INTO tarifas (tar_subclave, tar_clave, tar_clatar, tar_numcli) VALUES (1, '1   ', 1, NULL);
INSERT INTO tarifas (tar_subclave, tar_clave, tar_clatar, tar_numcli) VALUES (2, '11  ', 1, NULL);
INSERT INTO tarifas (tar_subclave, tar_clave, tar_clatar, tar_numcli) VALUES (3, '12  ', 1, NULL);
INSERT INTO tarifas (tar_subclave, tar_clave, tar_clatar, tar_numcli) VALUES (4, 'OF  ', 1, NULL);
INSERT INTO tarifas (tar_subclave, tar_clave, tar_clatar, tar_numcli) VALUES (5, 'IND ', 2, 4301001);

INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 101, 0, 6.5, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 101, 1, 6.25, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 102, 0, 1.8, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 102, 1, 1.7, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 103, 0, 14.9, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 104, 0, 12.5, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 105, 0, 2.1, '12+1 gratis');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 105, 1, 2, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 106, 0, 3.4, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 106, 1, 3.25, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 107, 0, 2.4, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 107, 1, 2.3, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (1, 108, 0, 0, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (2, 101, 0, 6.2, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (2, 101, 1, 6, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (2, 102, 0, 1.7, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (2, 105, 0, 2, 'Caja 10% dto.');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (2, 107, 0, 2.3, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (3, 101, 0, 6.4, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (3, 106, 0, 3.3, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (4, 102, 0, 1.6, 'Oferta arroz');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (4, 102, 1, 1.5, 'Oferta arroz');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (5, 101, 0, 6, '');
INSERT INTO cotizaciones (cot_clave, cot_numcod, cot_cajas, cot_precio, cot_observ) VALUES (5, 101, 1, 5.8, '');

INSERT INTO UltimasCompras (ult_nument, ult_numcod, ult_fecha, ult_preu, ult_cajas, ult_unidades, ult_acum, quant_acum_any) VALUES (1001, 101, date('now', '-12 days'), 6, 2, 0, 24, 120);
INSERT INTO UltimasCompras (ult_nument, ult_numcod, ult_fecha, ult_preu, ult_cajas, ult_unidades, ult_acum, quant_acum_any) VALUES (1001, 102, date('now', '-12 days'), 1.5, 0, 5, 5, 60);
INSERT INTO UltimasCompras (ult_nument, ult_numcod, ult_fecha, ult_preu, ult_cajas, ult_unidades, ult_acum, quant_acum_any) VALUES (1001, 105, date('now', '-40 days'), 2.1, 0, 0, 36, 96);
INSERT INTO UltimasCompras (ult_nument, ult_numcod, ult_fecha, ult_preu, ult_cajas, ult_unidades, ult_acum, quant_acum_any) VALUES (1002, 101, date('now', '-5 days'), 6.2, 1, 0, 12, 84);
INSERT INTO UltimasCompras (ult_nument, ult_numcod, ult_fecha, ult_preu, ult_cajas, ult_unidades, ult_acum, quant_acum_any) VALUES (1002, 107, date('now', '-5 days'), 2.3, 0, 0, 40, 200);
INSERT INTO UltimasCompras (ult_nument, ult_numcod, ult_fecha, ult_preu, ult_cajas, ult_unidades, ult_acum, quant_acum_any) VALUES (1006, 101, date('now', '-20 days'), 6.5, 0, 0, 48, 150);
INSERT INTO UltimasCompras (ult_nument, ult_numcod, ult_fecha, ult_preu, ult_cajas, ult_unidades, ult_acum, quant_acum_any) VALUES (1007, 103, date('now', '-8 days'), 14.5, 0, 0, 9, 45);

INSERT INTO proveedores (pro_clave, pro_coment) VALUES ('OLEO', '7 días');
INSERT INTO proveedores (pro_clave, pro_coment) VALUES ('MAR', '15 días');
INSERT INTO pdte_recibir (prec_numcod, prec_cantidad, prec_fecped, prec_fecpre, prec_prov) VALUES ('A001', 120, strftime('%d-%m-%Y', 'now', '-3 days'), strftime('%d-%m-%Y', 'now', '+4 days'), 'OLEO');
INSERT INTO pdte_recibir (prec_numcod, prec_cantidad, prec_fecped, prec_fecpre, prec_prov) VALUES ('C002', 240, strftime('%d-%m-%Y', 'now', '-2 days'), strftime('%d-%m-%Y', 'now', '+13 days'), 'MAR');
INSERT INTO pdte_servir (pser_numcod, pser_cantidad) VALUES ('A001', 36);
INSERT INTO pdte_servir (pser_numcod, pser_cantidad) VALUES ('C002', 48);

INSERT INTO cobros (cob_nument, cob_numfra, cob_fecha, cob_vto, cob_importe) VALUES (1001, 'FV/24001', date('now', '-20 days'), date('now', '+10 days'), 320.45);
INSERT INTO cobros (cob_nument, cob_numfra, cob_fecha, cob_vto, cob_importe) VALUES (1001, 'FV/24015', date('now', '-6 days'), date('now', '+24 days'), 185.2);
INSERT INTO cobros (cob_nument, cob_numfra, cob_fecha, cob_vto, cob_importe) VALUES (1002, 'FV/24002', date('now', '-15 days'), date('now', '+45 days'), 1250);
INSERT INTO cobros (cob_nument, cob_numfra, cob_fecha, cob_vto, cob_importe) VALUES (1003, 'FV/23990', date('now', '-60 days'), date('now', '-30 days'), 410.8);
INSERT INTO cobros (cob_nument, cob_numfra, cob_fecha, cob_vto, cob_importe) VALUES (1004, 'FV/24003', date('now', '-10 days'), date('now', '+50 days'), 480);
INSERT INTO cobros (cob_nument, cob_numfra, cob_fecha, cob_vto, cob_importe) VALUES (1004, 'FV/24010', date('now', '-4 days'), date('now', '+56 days'), 275.5);
INSERT INTO cobros (cob_nument, cob_numfra, cob_fecha, cob_vto, cob_importe) VALUES (1007, 'FV/24004', date('now', '-35 days'), date('now', '-5 days'), 960);
