#!/usr/bin/env python3
"""Builds the word data in src/main/resources from Debian's wfrench list, accents folded to ASCII.

  apt-get install wfrench && python3 tools/pack_words.py

Questions_Medium01.str: the 250 nine-letter words below; index 1-11 have 2 vowels, 12-73 three,
74-197 four, 198-248 five (buildPuzzle's bands; y is a consonant). /di1../di5: page 0 = 2-letter
words, page 1 = 3-letter words, page 1+k = words of 4+ letters made from word k's letters, by
length, word k last, each followed by its flags: 0/1 starts with a consonant/vowel (mode 3 pairs
the nine-letter word with a word of the other class), 2..6 theme (mode 5), 7 uses all nine letters
(bonus). /dc: entry 0 = mode-3 words, 1 = unused (copy of 0), 2..6 = words with 2+ theme words.
"""
import os, struct, unicodedata
from collections import Counter
from itertools import combinations

PICK = {  # band vowel count: words (common ones, chosen by hand from the list)
2: 'printemps longtemps transport transfert sphincter psychisme synchrone fragments cylindres symptomes chantilly',
3: '''tisserand anticorps graphiste rectangle transfuge manuscrit graphisme serpentin passeport parchemin entrechat princesse
 brillance patronyme singleton charlotte bronchite magistrat splendeur substance spectacle trimestre incomplet blancheur comptable
 indiscret sympathie fraternel pronostic decathlon grossiste spaghetti rillettes charrette crescendo incorrect sculpteur sculpture
 vermillon tendresse hamburger gingembre recyclage pissenlit symphonie trompette camembert hypocrite manchette personnel terrestre
 rossignol chimpanze concombre cornichon compagnon xylophone chercheur reblochon clochette chandelle malchance''',
4: '''signature nostalgie grandiose organisme obscurite fleuriste naturiste pesanteur tournevis maitresse sacrilege miserable hortensia
 serviable particule alarmiste crevaison desirable altruiste disparate sortilege servitude paternite contraire maternite esturgeon
 strategie universel monastere reduction langouste guirlande tolerance selection alpiniste veritable armistice humoriste formalite
 cornemuse patissier nectarine soubrette botaniste confiture garniture ascenseur imposture redaction desertion organiste urbaniste
 cremation secretion reception repulsion simultane absurdite moraliste imposteur agression estimable seduction deplaisir pulsation
 humaniste serviteur interlude desespoir lassitude mangouste cassoulet ministere incurable fondateur carrousel politesse casserole
 industrie ustensile petrolier monarchie moustache excursion boulanger diversite tromperie romancier friandise democrate precision
 dictature esperance bricolage chevalier salopette cigarette astronome cartouche sensation promenade direction groseille tournesol
 brasserie garagiste carnivore puissance historien sommelier frontiere ignorance satellite serviette boulevard vaisselle barometre
 chevreuil digestion citadelle reveillon courgette compagnie couvercle''',
5: '''dinosaure autrefois solitaire mangeoire entourage curiosite animateur vestiaire patinoire operation bigorneau troisieme aubergine
 categorie locataire menuisier education acrobatie chaumiere bourgeois orangerie populaire chaudiere cavalerie macedoine boucherie
 cafeteria baignoire voisinage epaisseur fournaise sanitaire souverain eclairage culinaire turquoise ouverture situation capitaine
 cimetiere librairie militaire ordinaire fantaisie parapluie couturier madeleine radiateur moustique feuillage aquarelle cuisinier'''}
FIRST = 'anagramme'  # index 0 (used when no band applies); the last five-vowel word is index 249
THEMES = [  # flags 2..6; a plural (+s/x) of a listed word counts too
'''chat chien lion loup ours cerf cygne tigre zebre singe poule coq vache veau cheval mouton agneau chevre lapin lievre renard souris
 rat taupe biche porc sanglier castor oiseau merle pie aigle hibou corbeau pigeon canard oie dinde paon heron faucon phoque baleine
 dauphin requin thon saumon truite carpe crabe homard huitre escargot abeille guepe fourmi mouche puce pou papillon serpent lezard
 tortue crapaud chameau girafe ane lama puma chevreuil chimpanze rossignol esturgeon langouste mangouste bigorneau moustique''',
'''bras main pied tete joue levre dent ongle doigt pouce coude genou epaule ventre rein foie coeur sein nuque cuisse jambe talon orteil
 poing front menton crane hanche poumon veine nerf muscle peau poil cil sang larme gorge langue narine tempe cerveau poitrine mollet
 cheville poignet sourcil oreille bouche visage cheveu nez cou dos oeil yeux paume torse buste iris lobe sphincter''',
'''pain sucre miel lait beurre oeuf fromage viande poisson soupe sauce tarte gateau creme poire pomme prune raisin orange citron melon
 fraise cerise olive tomate carotte navet radis chou salade oignon poireau pate farine huile biere cafe cidre noix figue datte abricot
 banane crepe flan jambon steak poulet riz sel the vin jus pois persil thym menthe poivre roti lard biscuit caramel nougat chocolat
 sirop rhum orge aubergine groseille courgette concombre cornichon camembert reblochon gingembre spaghetti cassoulet hamburger
 nectarine macedoine madeleine confiture rillettes chantilly''',
'''arbre fleur terre pierre roche sable plage neige pluie vent orage nuage soleil lune etoile ciel foret bois herbe feuille racine
 branche tige rose lilas sapin chene orme pin mer lac mont colline vallee riviere source lande prairie champ glace givre brume tulipe
 iris lys muguet ortie lierre roseau saule cedre houx ronce marais etang ocean vague falaise grotte volcan dune ile torrent caillou
 galet plaine sommet cime rive onde flot aube astre comete planete hiver ete printemps tournesol hortensia pissenlit''',
'''rouge vert verte bleu bleue jaune noir noire blanc blanche gris grise rose brun brune ocre mauve beige violet violette orange marron
 pourpre indigo lilas carmin azur turquoise vermillon cyan kaki ivoire roux rousse blond blonde grenat ambre sepia ebene''']
THEME_NAMES = ['ANIMAUX', 'CORPS HUMAIN', 'CUISINE', 'NATURE', 'COULEURS']
RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def fold(w):
    return ''.join(c for c in unicodedata.normalize('NFD', w) if not unicodedata.combining(c))

WORDS = set()
for w in open('/usr/share/dict/french', encoding='utf-8').read().split():
    w = fold(w)
    if w.isascii() and w.isalpha() and w.islower() and any(c in 'aeiouy' for c in w):  # no vowel: abbreviation
        WORDS.add(w)
THEMES = [set(t.split()) for t in THEMES]
vowels = lambda w: sum(c in 'aeiou' for c in w)
VERB = 'ons ez ent ais ait aient ions iez ai as a ames ates erent erai eras era erons erez eront erais erait erions eriez eraient'.split()
verb_form = lambda w: any(w.endswith(e) and w[:-len(e)] + 'er' in WORDS for e in VERB)  # dropped first from a full page
def theme_key(w, t):  # the listed word that w is, or its plural
    return w if w in t else w[:-1] if w[-1] in 'sx' and w[:-1] in t else None
def flags(w):
    return ('1' if w[0] in 'aeiou' else '0') + ''.join(str(2 + i) for i, t in enumerate(THEMES) if theme_key(w, t)) + ('7' if len(w) == 9 else '')

BY_LETTERS = {}
for w in WORDS:
    if 4 <= len(w) <= 9: BY_LETTERS.setdefault(''.join(sorted(w)), []).append(w)
def worth(s):  # a full page keeps nine-letter and theme words, then other words before verb forms, longer first
    return (len(s) == 9 or any(theme_key(s, t) for t in THEMES), not verb_form(s), len(s), s)
def page(word):  # lines 'word'+flags, by length, word last, at most 700
    subs = {s for k in range(4, 10) for c in set(combinations(sorted(word), k)) for s in BY_LETTERS.get(''.join(c), ())}
    keep = sorted(subs, key=worth)[-700:]
    keep.sort(key=lambda s: (len(s), s == word, s))
    return [s + flags(s) for s in keep]

words = [FIRST] + [w for n in (2, 3, 4, 5) for w in PICK[n].split()]
# page 1 + k is word k's page for k >= 1; word 0 shares page 1 (3-letter words), so no dc list names it
pages = [sorted(w for w in WORDS if len(w) == 2), sorted(w for w in WORDS if len(w) == 3)] + [page(w) for w in words[1:]]

# Java readers mirrored (GameScreen: isNumberedEntry, isOppositePair, findAlternatingPair).
strip = lambda e: e.rstrip('01234567')
def first_entry(name, pg):
    return next((e for e in pg if len(name) < len(e) and e.startswith(name) and e[len(name)].isdigit()), None)
def opposite_pair(a, b, pg):
    ea, eb = first_entry(a, pg), first_entry(b, pg)
    want = '1' if ea and '0' in ea else '0' if ea and '1' in ea else None
    return bool(want and eb and want in eb)
def alternating_pair(pg):  # the last 0/1 entry and the nearest earlier entry with the other mark
    i = max(i for i, e in enumerate(pg) if '0' in e or '1' in e)
    other = '1' if '0' in pg[i] else '0'
    return strip(pg[i]), next((strip(pg[j]) for j in range(i - 1, -1, -1) if other in pg[j]), None)
def theme_words(pg, d):  # index 0 is never scanned by findMatchingPair
    return {strip(e) for e in pg[1:] if d in e}
dc = [[k for k, w in enumerate(words) if k and alternating_pair(pages[k + 1])[0] == w and alternating_pair(pages[k + 1])[1]]]
dc.append(dc[0])
for i, t in enumerate(THEMES):
    dc.append([k for k, w in enumerate(words) if k and len({theme_key(e, t) for e in theme_words(pages[k + 1], str(2 + i))}) >= 2])

# Rules the readers rely on.
assert len(words) == 250 == len(set(words)) and pages[0] and len(pages[1]) <= 700
for k, w in enumerate(words):
    assert w in WORDS and len(w) == 9 and w.isalpha() and w.isascii(), w
    band = 2 if 1 <= k <= 11 else 3 if k <= 73 else 4 if k <= 197 else 5 if k <= 249 else None
    assert k == 0 or vowels(w) == band, (k, w)
    if k == 0: continue
    pg = pages[k + 1]
    assert 2 <= len(pg) <= 700 and pg[-1] == w + flags(w)
    assert [len(strip(e)) for e in pg] == sorted(len(strip(e)) for e in pg)
    for e in pg:
        s = strip(e)
        assert e[len(s):].isdigit() and len(s) >= 4 and not Counter(s) - Counter(w), e
for k in dc[0]:
    w, pg = words[k], pages[k + 1]
    partner = alternating_pair(pg)[1]
    assert partner != w and opposite_pair(w, partner, pg) and opposite_pair(partner, w, pg), w
for d, lst in enumerate(dc[2:], 2):
    assert len(lst) >= 10 and all(len(theme_words(pages[k + 1], str(d))) >= 2 for k in lst)
assert len(dc[0]) >= 200 and all(0 < min(l) and max(l) <= 249 for l in dc) and len(pages) == 251

def pack(name, entries):  # u16 N, N u32 offsets from the end of the table (last = end), data
    offs, data = [0], b''
    for e in entries:
        data += e; offs.append(len(data))
    open(os.path.join(RES, name), 'wb').write(struct.pack('<H%dI' % len(offs), len(offs), *offs) + data)
os.makedirs(RES, exist_ok=True)
with open(os.path.join(RES, 'Questions_Medium01.str'), 'wb') as f:
    f.write(struct.pack('<H', len(words)) + b''.join(struct.pack('<H', len(w)) + w.encode() for w in words))
pack('dc', [bytes(l) for l in dc])
text = [b'\n'.join(l.encode('ascii') for l in pg) for pg in pages]
for i, (a, b) in enumerate([(0, 49), (49, 99), (99, 149), (149, 199), (199, 251)]):
    pack('di%d' % (i + 1), text[a:b])
print('words', len(words), 'dc sizes', [len(l) for l in dc], 'themes 2..6:', ', '.join(THEME_NAMES))
